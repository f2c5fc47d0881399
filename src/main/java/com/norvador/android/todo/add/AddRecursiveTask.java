/*
 * Runs a form that creates, edits or deletes a recurring task definition and, on save, also writes
 * a first task row linked to it. onCreate binds each form row to a picker or dialog, then fills
 * the shared fields from an existing definition (the "_id" extra), from a plain task (the
 * COPY_FROM_BILL extra), or later from a template returned through onActivityResult. Each picker
 * writes its choice into these fields and redraws its own row through an update method, so the
 * fields, not the TextViews, are what saveTask reads. saveTask checks the title, due date and end
 * date, deletes the old definition when editing, and inserts a new definition unless the repeat is
 * none. It then inserts the linked task row, has Utils generate occurrences and reset alarms,
 * refreshes home-screen widgets and closes.
 */
package com.norvador.android.todo.add;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.norvador.android.todo.LabelsList;
import com.norvador.android.todo.Preferences;
import com.norvador.android.todo.PriorityList;
import com.norvador.android.todo.ProjectsList;
import com.norvador.android.todo.R;
import com.norvador.android.todo.RecursiveList;
import com.norvador.android.todo.TasksListView;
import com.norvador.android.todo.TemplatesList;
import com.norvador.android.todo.Utils;
import com.norvador.android.todo.adapter.ContactsExpandableListAdapter;
import com.norvador.android.todo.adapter.IconsGridListAdapter;
import com.norvador.android.todo.adapter.LabelExpandableListAdapter;
import com.norvador.android.todo.adapter.SlideMenuListItemOM;
import com.norvador.android.todo.db.ContactOM;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.LabelOM;
import com.norvador.android.todo.db.PriorityOM;
import com.norvador.android.todo.db.ProjectOM;
import com.norvador.android.todo.db.RecursiveTaskOM;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.db.TemplateOM;
import com.norvador.android.todo.widgets.WidgetProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the form state in package-private fields that the anonymous listeners read and write;
 * every view is bound once in onCreate, so no method below may run before it.
 */
public class AddRecursiveTask extends AppCompatActivity {
    ImageView contactIcon;
    ImageView due_dateIcon;
    EditText title;
    EditText description;
    ImageView statusIcon;
    ImageView projectIcon;
    ImageView labelIcon;
    ImageView priorityIcon;
    ImageView reminderIcon;
    ImageView locationIcon;
    ImageView starredIcon;
    ImageView priceIcon;
    ImageView endDateIcon;
    ImageView repeatIcon;
    ImageView icon;
    RelativeLayout iconLayout;
    Toolbar toolbar;
    /**
     * Starts as REPEAT_MONTHLY, so a new definition repeats monthly and updateRepeatView keeps the
     * end date row visible until the user picks no repeat; a loaded definition overwrites it from
     * recursive_type.
     */
    int repeatType = Utils.REPEAT_MONTHLY;
    /**
     * A reminder type, not a time: saveTask writes it unchanged into the definition's
     * reminder_date column and turns it into a time only for the task row, through
     * Utils.calculateReminderDate. Starts as REMINDER_BEFORE_SAME_DAY.
     */
    int reminderType = Utils.REMINDER_BEFORE_SAME_DAY;
    /**
     * Row id of the definition being edited, set only when onCreate finds the "_id" row; appended
     * to the intent's data URI, it addresses the row that saveTask and deleteRecursiveTask delete.
     * Stays 0 for a new definition.
     */
    long Id = 0;
    RelativeLayout statusLayout;
    RelativeLayout projectLayout;
    RelativeLayout labelLayout;
    RelativeLayout priorityLayout;
    RelativeLayout due_dateLayout;
    RelativeLayout reminderLayout;
    RelativeLayout locationLayout;
    RelativeLayout contactLayout;
    RelativeLayout starredLayout;
    RelativeLayout priceLayout;
    RelativeLayout repeatLayout;
    RelativeLayout endDateLayout;
    TextView statusView;
    TextView projectView;
    TextView labelView;
    TextView priorityView;
    TextView dueDateView;
    TextView repeatView;
    TextView reminderView;
    TextView locationView;
    TextView contactView;
    TextView starredView;
    TextView priceView;
    TextView endDateView;
    TextView iconView;
    /**
     * Ids of the chosen project, label, priority and contact; 0 means none, which is what each "no
     * ..." button stores and what saveTask then writes.
     */
    long projectId = 0;
    long labelId = 0;
    long priorityId = 0;
    long contactId = 0;
    /**
     * Written to quantity_units in both rows on save; nothing in this activity changes it from its
     * empty start value.
     */
    String quantityUnits = "";
    /**
     * Location fields are copied from a loaded row and are only ever cleared here; an empty
     * latitude means no location, which also makes showLocationOptions return without a dialog.
     */
    String locationLat = "";
    String locationLong = "";
    String locationName = "";
    String quantity = "";
    /**
     * Package name and resources that getIdentifier uses to turn icon names into drawable ids.
     */
    String packageName;
    private Resources resources;
    /**
     * Price amount; -1 means none. updatePriceView and showPriceDialog treat any value above -1,
     * including 0, as set.
     */
    double amount = -1;
    /**
     * True only after onCreate loads an existing definition. It makes saveTask delete the old row
     * first and decides which menu items and whether the comments row appear; loadFromTask sets it
     * false so a copy is always saved as new.
     */
    boolean is_update = false;
    /**
     * Matched against the three Utils.TASK_STATE_* constants; any other value leaves the status
     * row showing the layout's text.
     */
    int status;
    /**
     * Utils.TASK_STARRED_YES or TASK_STARRED_NO, written to is_starred.
     */
    int starred;
    /**
     * Due date parts. dueYear 0 means no due date, which saveTask refuses; the month is the
     * zero-based index DatePicker uses, since the listeners store its monthOfYear directly.
     * onCreate sets all five to the current date and time before any row is loaded.
     */
    int dueHours = 0;
    int dueMins = 0;
    int dueDay = 0;
    int dueMonth = 0;
    int dueYear = 0;
    /**
     * End date parts, with the same month indexing; endDateYear 0 means no end and is saved as
     * Long.MAX_VALUE. Hours and minutes are filled on load, but saveTask always uses 23:59.
     */
    int endDateHours = 0;
    int endDateMins = 0;
    int endDateDay = 0;
    int endDateMonth = 0;
    int endDateYear = 0;
    /**
     * Drawable resource name of the task icon; updateIcon replaces null or blank with
     * icon_no_icon.
     */
    String iconName = "";

    /**
     * Binds the form, fills it, then sets which rows are visible. The order matters: the due date
     * defaults to now before any load so a stored task_date can overwrite it, the copy from a
     * plain task runs after the "_id" load so it wins when both extras are present, and the update
     * calls run last so every row reflects the final field values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, so the views that call inflates use it.
        setTheme(R.style.recurrent_color);
        setContentView(R.layout.add_task);
        Intent intent = getIntent();
        // With no data URI the intent points at the recurring table; saveTask, the menu and
        // deleteRecursiveTask append Id to this URI, so it must be set before any of them run.
        if (intent.getData() == null) {
            intent.setData(RecursiveTaskOM.CONTENT_URI);
        }

        // The title is blanked so the toolbar shows only the up arrow, which onOptionsItemSelected
        // maps to finish.
        toolbar = findViewById(R.id.toolbar_2);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        resources = this.getResources();
        packageName = this.getPackageName();
        // The shared add_task layout has rows this form does not use: location is hidden here and
        // again after the preference check, and the parent and comments rows are hidden below.
        RelativeLayout locationContainer = (RelativeLayout) findViewById(R.id.location_layout);
        locationContainer.setVisibility(View.GONE);

        title = (EditText) findViewById(R.id.task_title);
        description = (EditText) findViewById(R.id.task_desc);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTask();
            }
        });

        iconView = (TextView) findViewById(R.id.icon_text);
        statusView = (TextView) findViewById(R.id.status);
        projectView = (TextView) findViewById(R.id.project);
        labelView = (TextView) findViewById(R.id.label);
        priorityView = (TextView) findViewById(R.id.priority);
        dueDateView = (TextView) findViewById(R.id.date);
        reminderView = (TextView) findViewById(R.id.reminder);
        locationView = (TextView) findViewById(R.id.location);
        contactView = (TextView) findViewById(R.id.contact);
        starredView = (TextView) findViewById(R.id.starred);
        priceView = (TextView) findViewById(R.id.price);
        endDateView = (TextView) findViewById(R.id.end_date);
        repeatView = (TextView) findViewById(R.id.repeat);

        icon = (ImageView) findViewById(R.id.icon_img);
        statusIcon = (ImageView) findViewById(R.id.status_icon);
        projectIcon = (ImageView) findViewById(R.id.project_icon);
        labelIcon = (ImageView) findViewById(R.id.label_icon);
        priorityIcon = (ImageView) findViewById(R.id.priority_icon);
        due_dateIcon = (ImageView) findViewById(R.id.date_icon);
        reminderIcon = (ImageView) findViewById(R.id.reminder_icon);
        locationIcon = (ImageView) findViewById(R.id.location_icon);
        contactIcon = (ImageView) findViewById(R.id.contact_icon);
        starredIcon = (ImageView) findViewById(R.id.starred_icon);
        priceIcon = (ImageView) findViewById(R.id.price_icon);
        endDateIcon = (ImageView) findViewById(R.id.end_date_icon);
        repeatIcon = (ImageView) findViewById(R.id.repeat_icon);

        iconLayout = (RelativeLayout) findViewById(R.id.icon_layout);
        statusLayout = (RelativeLayout) findViewById(R.id.status_layout);
        projectLayout = (RelativeLayout) findViewById(R.id.project_layout);
        labelLayout = (RelativeLayout) findViewById(R.id.label_layout);
        priorityLayout = (RelativeLayout) findViewById(R.id.priority_layout);
        due_dateLayout = (RelativeLayout) findViewById(R.id.date_layout);
        reminderLayout = (RelativeLayout) findViewById(R.id.reminder_layout);
        locationLayout = (RelativeLayout) findViewById(R.id.location_layout);
        contactLayout = (RelativeLayout) findViewById(R.id.contact_layout);
        starredLayout = (RelativeLayout) findViewById(R.id.starred_layout);
        priceLayout = (RelativeLayout) findViewById(R.id.price_layout);
        endDateLayout = (RelativeLayout) findViewById(R.id.end_date_layout);
        repeatLayout = (RelativeLayout) findViewById(R.id.repeat_layout);

        // End date and repeat rows are shown here; updateRepeatView later hides the end date row
        // again when the repeat is none.
        endDateLayout.setVisibility(View.VISIBLE);
        TextView end_date_border = (TextView) findViewById(R.id.end_date_border);
        end_date_border.setVisibility(View.VISIBLE);
        repeatLayout.setVisibility(View.VISIBLE);
        TextView repeat_border = (TextView) findViewById(R.id.repeat_border);
        repeat_border.setVisibility(View.VISIBLE);

        RelativeLayout parent_layout = (RelativeLayout) findViewById(R.id.parent_layout);
        RelativeLayout comments_layout = (RelativeLayout) findViewById(R.id.comments_layout);

        parent_layout.setVisibility(View.GONE);
        TextView parent_border = (TextView) findViewById(R.id.parent_border);
        parent_border.setVisibility(View.GONE);
        comments_layout.setVisibility(View.GONE);

        TextView last_edit_date = (TextView) findViewById(R.id.last_edit_date);
        last_edit_date.setVisibility(View.GONE);

        // A new definition starts due now, so the form can be saved without opening the due date
        // dialog.
        DateSerializer dueDateObj = new DateSerializer();
        dueDay = dueDateObj.getDay();
        dueMonth = dueDateObj.getMonth();
        dueYear = dueDateObj.getYear();
        dueHours = dueDateObj.getHours();
        dueMins = dueDateObj.getMinutes();

        // Each row opens its own picker; the pickers write the fields directly and redraw only
        // their own row.
        iconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIconsList();
            }
        });

        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusList();
            }
        });

        projectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProjectsList();
            }
        });

        labelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLabelsList();
            }
        });

        priorityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrioritiesList();
            }
        });

        due_dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDueDateDialog();
            }
        });

        reminderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReminderDialog();
            }
        });

        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationOptions();
            }
        });

        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactsList();
            }
        });

        starredLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStarredOptions();
            }
        });

        priceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPriceDialog();
            }
        });

        endDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDateDialog();
            }
        });

        repeatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatDialog();
            }
        });

        // Editing: the id arrives as a string extra and is bound as a selection argument. Rows
        // marked deleted are excluded, so a deleted or unknown id falls through and the form
        // behaves as new, with is_update still false.
        if (intent.hasExtra("_id")) {
            String requestedId = this.getIntent().getStringExtra("_id");
            String selection = " ( is_mark_deleted IS NULL  OR is_mark_deleted != " + Utils.IS_DELETED + " )  AND _id = ?";
            Cursor cursor =
                    getContentResolver().query(RecursiveTaskOM.CONTENT_URI, RecursiveList.PROJECTION, selection,
                            new String[]{requestedId}, "task_date ASC , title ASC ");
            // Only the first matching row is read.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                is_update = true;
                this.Id = cursor.getLong(cursor.getColumnIndex("_id"));
                Log.i("Tag", "ID:" + this.Id);
                title.setText(cursor.getString(cursor.getColumnIndex("title")));
                description.setText(cursor.getString(cursor.getColumnIndex("description")));
                iconName = cursor.getString(cursor.getColumnIndex("icon"));
                status = cursor.getInt(cursor.getColumnIndex("status"));
                // Maps the stored status constant to the row text and tint; not started clears the
                // tint.
                if (status == Utils.TASK_STATE_NOT_STARTED) {
                    statusIcon.clearColorFilter();
                    statusView.setText(R.string.status_not_started);
                } else if (status == Utils.TASK_STATE_UNDER_PROGRESS) {
                    statusIcon.setColorFilter(Utils.TASK_STATE_UNDER_PROGRESS_COLOR);
                    statusView.setText(R.string.status_under_progress);
                } else if (status == Utils.TASK_STATE_COMPLETED) {
                    statusIcon.setColorFilter(Utils.TASK_STATE_COMPLETED_COLOR);
                    statusView.setText(R.string.status_completed);
                }
                // Project, label, priority and contact are looked up by id only to show their
                // names and colours. An id that matches no row, including 0, leaves that row's
                // text and tint unchanged, while the id itself is still kept for save.
                projectId = cursor.getLong(cursor.getColumnIndex("project_id"));
                String id = this.projectId + "";
                String where = " _id = " + id;
                Cursor projectCursor =
                        getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, where, null, "name ASC");
                if (projectCursor.getCount() > 0) {
                    projectCursor.moveToPosition(0);
                    projectView.setText(projectCursor.getString(projectCursor.getColumnIndex("name")));
                    projectIcon.setColorFilter(projectCursor.getInt(projectCursor.getColumnIndex("color")));
                }
                try {
                    projectCursor.close();
                } catch (Exception e) {
                }

                labelId = cursor.getLong(cursor.getColumnIndex("label_id"));
                id = this.labelId + "";
                where = " _id = " + id;
                Cursor labelCursor =
                        getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, where, null, "name ASC");
                if (labelCursor.getCount() > 0) {
                    labelCursor.moveToPosition(0);
                    labelView.setText(labelCursor.getString(labelCursor.getColumnIndex("name")));
                    labelIcon.setColorFilter(labelCursor.getInt(labelCursor.getColumnIndex("color")));
                }
                try {
                    labelCursor.close();
                } catch (Exception e) {
                }
                priorityId = cursor.getLong(cursor.getColumnIndex("priority_id"));
                id = this.priorityId + "";
                where = " _id = " + id;
                Cursor priorityCursor = getContentResolver().query(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, where, null,
                        "name ASC");
                if (priorityCursor.getCount() > 0) {
                    priorityCursor.moveToPosition(0);
                    priorityView.setText(priorityCursor.getString(priorityCursor.getColumnIndex("name")));
                    priorityIcon.setColorFilter(priorityCursor.getInt(priorityCursor.getColumnIndex("color")));
                }
                try {
                    priorityCursor.close();
                } catch (Exception e) {
                }
                // A task_date of 0 or less keeps the current-time default set above.
                long date = cursor.getLong(cursor.getColumnIndex("task_date"));
                Log.i("Tag", date + " -dueDate ");
                if (date > 0) {
                    DateSerializer ds = new DateSerializer(date);
                    dueDay = ds.getDay();
                    dueMonth = ds.getMonth();
                    dueYear = ds.getYear();
                    dueHours = ds.getHours();
                    dueMins = ds.getMinutes();
                }

                // For recurring tasks this column holds the reminder type, not a date
                this.reminderType = cursor.getInt(cursor.getColumnIndex("reminder_date"));

                // A null or blank name shows no_location; the latitude, read separately, decides
                // the tint.
                locationName = cursor.getString(cursor.getColumnIndex("location_name"));
                if (locationName != null && locationName.trim().length() != 0) {
                    locationView.setText(locationName);
                } else {
                    locationView.setText(R.string.no_location);
                }
                locationLat = cursor.getString(cursor.getColumnIndex("loc_lat"));
                locationLong = cursor.getString(cursor.getColumnIndex("loc_long"));

                if (locationLat.trim().length() > 0) {
                    locationIcon.setColorFilter(Utils.LOCATION_SELECTED_COLOR);
                } else {
                    locationIcon.clearColorFilter();
                }

                // The contact tint depends only on whether the contact row exists, not on the
                // stored id being non-zero.
                contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
                id = contactId + "";
                where = " _id = " + id;
                Cursor contactCursor =
                        getContentResolver().query(ContactOM.CONTENT_URI, CONTACT_PROJECTION, where, null, "fname ASC ");
                if (contactCursor.getCount() > 0) {
                    contactCursor.moveToPosition(0);
                    contactView.setText(contactCursor.getString(contactCursor.getColumnIndex("fname")));
                }
                if (contactCursor.getCount() > 0) {
                    contactIcon.setColorFilter(Utils.CONTACT_SELECTED_COLOR);
                } else {
                    contactIcon.clearColorFilter();
                }
                try {
                    contactCursor.close();
                } catch (Exception e) {
                }

                // Any is_starred value other than TASK_STARRED_YES shows as no.
                starred = cursor.getInt(cursor.getColumnIndex("is_starred"));
                if (starred == Utils.TASK_STARRED_YES) {
                    starredView.setText(R.string.yes);
                    starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
                } else {
                    starredView.setText(R.string.no);
                    starredIcon.clearColorFilter();
                }
                // Amount and quantity go straight into the fields; updatePriceView chooses between
                // the summary and no_price.
                amount = cursor.getDouble(cursor.getColumnIndex("amount"));
                quantity = cursor.getString(cursor.getColumnIndex("quantity"));
                updatePriceView();

                // rend_date holds the end date. The end-date view is refreshed only when it is
                // positive and not Long.MAX_VALUE (no end date); otherwise it keeps the layout's
                // default text.
                date = cursor.getLong(cursor.getColumnIndex("rend_date"));
                Log.i("Tag", date + " -enddate ");
                if (date > 0 && date != Long.MAX_VALUE) {
                    DateSerializer ds = new DateSerializer(date);
                    endDateDay = ds.getDay();
                    endDateMonth = ds.getMonth();
                    endDateYear = ds.getYear();
                    endDateHours = ds.getHours();
                    endDateMins = ds.getMinutes();
                    updateEndDate();
                }
                // recursive_type is stored here, but its row text comes from the updateRepeatView
                // call after the loads.
                repeatType = cursor.getInt(cursor.getColumnIndex("recursive_type"));
                // The modified date line appears only for an edited definition; for a new one it
                // stays hidden from above.
                last_edit_date.setText("Modified Date : " + cursor.getString(cursor.getColumnIndex("modified_date")));
                last_edit_date.setVisibility(View.VISIBLE);
            }
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        // Copy from a plain task: loadFromTask fills the form from the tasks table and forces a
        // new definition on save.
        if (intent.hasExtra(Utils.COPY_FROM_BILL)) {
            String taskId = this.getIntent().getStringExtra(Utils.COPY_FROM_BILL);
            loadFromTask(taskId);
        }
        // Redraws the rows every path shares: due date, repeat (which also shows or hides the end
        // date row), reminder and icon. Project, label and the other rows were already drawn
        // during the loads.
        updateDueDate();
        updateRepeatView();
        updateReminderDate();
        updateIcon();
        // Row visibility comes from the preference list of enabled field codes; each code shows or
        // hides one row together with its border view. Rows with no code checked here keep what
        // the layout or the code above set.
        ArrayList<String> visibleFields = Preferences.getTaskFieldsVal(getBaseContext());
        if (visibleFields.contains("1")) {
            iconLayout.setVisibility(View.VISIBLE);
            TextView icon_border = (TextView) findViewById(R.id.icon_border);
            icon_border.setVisibility(View.VISIBLE);
        } else {
            iconLayout.setVisibility(View.GONE);
            TextView icon_border = (TextView) findViewById(R.id.icon_border);
            icon_border.setVisibility(View.GONE);
        }
        if (visibleFields.contains("3")) {
            labelLayout.setVisibility(View.VISIBLE);
            TextView label_border = (TextView) findViewById(R.id.label_border);
            label_border.setVisibility(View.VISIBLE);
        } else {
            labelLayout.setVisibility(View.GONE);
            TextView label_border = (TextView) findViewById(R.id.label_border);
            label_border.setVisibility(View.GONE);
        }
        if (visibleFields.contains("4")) {
            projectLayout.setVisibility(View.VISIBLE);
            TextView project_border = (TextView) findViewById(R.id.project_border);
            project_border.setVisibility(View.VISIBLE);
        } else {
            projectLayout.setVisibility(View.GONE);
            TextView project_border = (TextView) findViewById(R.id.project_border);
            project_border.setVisibility(View.GONE);
        }
        if (visibleFields.contains("5")) {
            priorityLayout.setVisibility(View.VISIBLE);
            TextView priority_border = (TextView) findViewById(R.id.priority_border);
            priority_border.setVisibility(View.VISIBLE);
        } else {
            priorityLayout.setVisibility(View.GONE);
            TextView priority_border = (TextView) findViewById(R.id.priority_border);
            priority_border.setVisibility(View.GONE);
        }
            // Location stays hidden whatever the preference holds.
            locationLayout.setVisibility(View.GONE);
            TextView location_border = (TextView) findViewById(R.id.location_border);
            location_border.setVisibility(View.GONE);

        if (visibleFields.contains("7")) {
            contactLayout.setVisibility(View.VISIBLE);
            TextView contact_border = (TextView) findViewById(R.id.contact_border);
            contact_border.setVisibility(View.VISIBLE);
        } else {
            contactLayout.setVisibility(View.GONE);
            TextView contact_border = (TextView) findViewById(R.id.contact_border);
            contact_border.setVisibility(View.GONE);
        }
        if (visibleFields.contains("8")) {
            starredLayout.setVisibility(View.VISIBLE);
            TextView starred_border = (TextView) findViewById(R.id.starred_border);
            starred_border.setVisibility(View.VISIBLE);
        } else {
            starredLayout.setVisibility(View.GONE);
            TextView starred_border = (TextView) findViewById(R.id.starred_border);
            starred_border.setVisibility(View.GONE);
        }
        if (visibleFields.contains("9")) {
            priceLayout.setVisibility(View.VISIBLE);
            TextView price_border = (TextView) findViewById(R.id.price_border);
            price_border.setVisibility(View.VISIBLE);
        } else {
            priceLayout.setVisibility(View.GONE);
            TextView price_border = (TextView) findViewById(R.id.price_border);
            price_border.setVisibility(View.GONE);
        }
        // Comments appear only when that field is enabled and an existing definition is being
        // edited.
        if (visibleFields.contains("10")) {
            if (is_update == true) {
                comments_layout.setVisibility(View.VISIBLE);
            } else {
                comments_layout.setVisibility(View.GONE);
            }
        } else {
            comments_layout.setVisibility(View.GONE);
        }

    }

    /**
     * Columns read from the app's own contacts table by every contact lookup in this activity.
     */
    final String[] CONTACT_PROJECTION = {"_id", "fname", "lname", "contact", "emails", "is_deleted"};

    /**
     * Fills the form from a plain task row so it can become a recurring definition. Title,
     * description, icon, status, due date, project, label, priority, location, contact, star and
     * price are copied; the reminder type, repeat type and end date keep their current values.
     * When the id matches no live task the form is left as it was.
     */
    private void loadFromTask(String taskId) {
        String selection = " ( is_mark_deleted IS NULL  OR is_mark_deleted != " + Utils.IS_DELETED + " )  AND _id = ?";
        Cursor cursor = getContentResolver().query(TaskOM.CONTENT_URI, TasksListView.PROJECTION, selection,
                new String[]{taskId}, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Forces saveTask to insert a new definition even if an "_id" row was loaded first.
            is_update = false;

            title.setText(cursor.getString(cursor.getColumnIndex("title")));
            description.setText(cursor.getString(cursor.getColumnIndex("description")));
            iconName = cursor.getString(cursor.getColumnIndex("icon"));
            updateIcon();
            status = cursor.getInt(cursor.getColumnIndex("status"));
            if (status == Utils.TASK_STATE_NOT_STARTED) {
                statusIcon.clearColorFilter();
                statusView.setText(R.string.status_not_started);
            } else if (status == Utils.TASK_STATE_UNDER_PROGRESS) {
                statusIcon.setColorFilter(Utils.TASK_STATE_UNDER_PROGRESS_COLOR);
                statusView.setText(R.string.status_under_progress);
            } else if (status == Utils.TASK_STATE_COMPLETED) {
                statusIcon.setColorFilter(Utils.TASK_STATE_COMPLETED_COLOR);
                statusView.setText(R.string.status_completed);
            }
            projectId = cursor.getLong(cursor.getColumnIndex("project_id"));
            String id = this.projectId + "";
            String where = " _id = " + id;
            Cursor projectCursor =
                    getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, where, null, "name ASC");
            if (projectCursor.getCount() > 0) {
                projectCursor.moveToPosition(0);
                projectView.setText(projectCursor.getString(projectCursor.getColumnIndex("name")));
                projectIcon.setColorFilter(projectCursor.getInt(projectCursor.getColumnIndex("color")));
            }
            try {
                projectCursor.close();
            } catch (Exception e) {
            }

            labelId = cursor.getLong(cursor.getColumnIndex("label_id"));
            id = this.labelId + "";
            where = " _id = " + id;
            Cursor labelCursor =
                    getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, where, null, "name ASC");
            if (labelCursor.getCount() > 0) {
                labelCursor.moveToPosition(0);
                labelView.setText(labelCursor.getString(labelCursor.getColumnIndex("name")));
                labelIcon.setColorFilter(labelCursor.getInt(labelCursor.getColumnIndex("color")));
            }
            try {
                labelCursor.close();
            } catch (Exception e) {
            }
            priorityId = cursor.getLong(cursor.getColumnIndex("priority_id"));
            id = this.priorityId + "";
            where = " _id = " + id;
            Cursor priorityCursor = getContentResolver().query(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, where, null,
                    "name ASC");
            if (priorityCursor.getCount() > 0) {
                priorityCursor.moveToPosition(0);
                priorityView.setText(priorityCursor.getString(priorityCursor.getColumnIndex("name")));
                priorityIcon.setColorFilter(priorityCursor.getInt(priorityCursor.getColumnIndex("color")));
            }
            try {
                priorityCursor.close();
            } catch (Exception e) {
            }

            long date = cursor.getLong(cursor.getColumnIndex("task_date"));
            if (date > 0) {
                DateSerializer ds = new DateSerializer(date);
                dueDay = ds.getDay();
                dueMonth = ds.getMonth();
                dueYear = ds.getYear();
                dueHours = ds.getHours();
                dueMins = ds.getMinutes();
            }

            locationName = cursor.getString(cursor.getColumnIndex("location_name"));
            if (locationName != null && locationName.trim().length() != 0) {
                locationView.setText(locationName);
            } else {
                locationView.setText(R.string.no_location);
            }
            locationLat = cursor.getString(cursor.getColumnIndex("loc_lat"));
            locationLong = cursor.getString(cursor.getColumnIndex("loc_long"));

            if (locationLat.trim().length() > 0) {
                locationIcon.setColorFilter(Utils.LOCATION_SELECTED_COLOR);
            } else {
                locationIcon.clearColorFilter();
            }

            contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
            id = contactId + "";
            where = " _id = " + id;
            Cursor contactCursor =
                    getContentResolver().query(ContactOM.CONTENT_URI, CONTACT_PROJECTION, where, null, "fname ASC ");
            if (contactCursor.getCount() > 0) {
                contactCursor.moveToPosition(0);
                contactView.setText(contactCursor.getString(contactCursor.getColumnIndex("fname")));
            }
            if (contactCursor.getCount() > 0) {
                contactIcon.setColorFilter(Utils.CONTACT_SELECTED_COLOR);
            } else {
                contactIcon.clearColorFilter();
            }
            try {
                contactCursor.close();
            } catch (Exception e) {
            }

            starred = cursor.getInt(cursor.getColumnIndex("is_starred"));
            if (starred == Utils.TASK_STARRED_YES) {
                starredView.setText(R.string.yes);
                starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
            } else {
                starredView.setText(R.string.no);
                starredIcon.clearColorFilter();
            }
            amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            quantity = cursor.getString(cursor.getColumnIndex("quantity"));
            updatePriceView();
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Shows a grid of category icons. The grid positions follow the order of
     * Utils.getCategriesIcon, and the click handler reads that array again at the same position,
     * so its order must be the same on both calls.
     */
    private void showIconsList() {
        Dialog dialog;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.grid_layout, (ViewGroup) findViewById(R.id.gridview));
        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setView(dialogLayout);
        dialog = builder.create();
        GridView gridView = (GridView) dialogLayout.findViewById(R.id.gridview);
        ArrayList<Integer> drawableIds = new ArrayList<Integer>();
        String [] categriesIcon= Utils.getCategriesIcon();

        for (int i = 0; i < categriesIcon.length; i++) {
            // getIdentifier returns 0 for a name with no drawable; such an id still takes a cell
            // in the grid.
            drawableIds.add(resources.getIdentifier(categriesIcon[i], "drawable", packageName));

        }
        gridView.setPadding(0, 0, 0, 0);
        // A column width of 43 density-independent pixels converted to pixels: 43 px at density
        // 1.0, about 129 px at density 3.0.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, getResources().getDisplayMetrics());
        gridView.setColumnWidth(size);
        IconsGridListAdapter adapter = new IconsGridListAdapter(AddRecursiveTask.this, drawableIds);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                iconName = Utils.getCategriesIcon()[position];
                updateIcon();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Normalises iconName, then shows its drawable and a readable label: icon_shopping_cart
     * becomes "shopping cart", because the icon_ prefix is removed and underscores become spaces.
     * A null or blank name becomes icon_no_icon first, and since onCreate always calls this
     * method, that is also the name saveTask writes.
     */
    private void updateIcon() {
        if (iconName == null || iconName.trim().length() == 0)
            iconName = "icon_no_icon";
        Log.i("Tag", "Icon: " + iconName);
        icon.setImageResource(resources.getIdentifier(iconName, "drawable", packageName));
        iconView.setText(iconName.replace("icon_", "").replace("_", " "));
        iconView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    }

    /**
     * List positions 0 to 2 map to not started, under progress and completed; the row text is
     * taken from the chosen item, so it always matches the list.
     */
    void showStatusList() {
        final CharSequence[] items =
                {getResources().getString(R.string.status_not_started), this.getResources().getString(R.string.status_under_progress),
                        this.getResources().getString(R.string.status_completed)};

        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                statusView.setText(items[item]);
                if (item == 0) {
                    status = Utils.TASK_STATE_NOT_STARTED;
                    statusIcon.clearColorFilter();
                } else if (item == 1) {
                    statusIcon.setColorFilter(Utils.TASK_STATE_UNDER_PROGRESS_COLOR);
                    status = Utils.TASK_STATE_UNDER_PROGRESS;
                } else if (item == 2) {
                    statusIcon.setColorFilter(Utils.TASK_STATE_COMPLETED_COLOR);
                    status = Utils.TASK_STATE_COMPLETED;
                }
            }
        });
        builder.show();
    }

    /**
     * Builds a two-level project picker: top-level projects (parent_project_id 0, null or empty),
     * each with its direct children from getChildProjects. One extra query runs per top-level
     * project, and deeper levels are not shown. Tapping a group or a child stores the id the
     * adapter reports for that row, shows the name and tints the icon with the colour of the
     * SlideMenuListItemOM in the row's tag.
     */
    void showProjectsList() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_expandable_list_layout, (ViewGroup) findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setView(dialogLayout);
        final Dialog dialog = builder.create();
        ExpandableListView expandableView = (ExpandableListView) dialogLayout.findViewById(R.id.expandable_list);


        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED
                + " )  AND ( parent_project_id = 0 OR parent_project_id IS NULL OR parent_project_id = '' )";
        Cursor cursor = getBaseContext().getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, selection, null,
                "name ASC");
        List<SlideMenuListItemOM> projects = new ArrayList<SlideMenuListItemOM>();

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            SlideMenuListItemOM obj = new SlideMenuListItemOM();
            obj.setName(cursor.getString(cursor.getColumnIndex("name")));
            obj.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            obj.setItemType(Utils.ITEM_TYPE_PROJECT);
            obj.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
            // Children are attached only when there are some, so a childless project has no child
            // list.
            ArrayList<SlideMenuListItemOM> childProjects = getChildProjects(cursor.getLong(cursor.getColumnIndex("_id")));
            if (childProjects.size() > 0) {
                obj.setChildItems(childProjects);
            }
            projects.add(obj);
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }
        LabelExpandableListAdapter adapter =
                new LabelExpandableListAdapter(getBaseContext(), projects, expandableView, R.drawable.project, R.drawable.project, R.layout.label_list_item,
                        R.layout.label_list_item);
        expandableView.setAdapter(adapter);
        expandableView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        expandableView.setDivider(new ColorDrawable(this.getResources().getColor(R.color.list_divider)));
        expandableView.setDividerHeight(1);
        expandableView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                SlideMenuListItemOM obj = (SlideMenuListItemOM) v.getTag();
                projectView.setText(obj.getName());
                projectId = id;
                projectIcon.setColorFilter(obj.getColor());
                dialog.dismiss();
                // Returning true consumes the click, so tapping a group selects it instead of
                // expanding or collapsing it.
                return true;
            }
        });
        expandableView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                SlideMenuListItemOM obj = (SlideMenuListItemOM) v.getTag();
                projectView.setText(obj.getName());
                projectId = id;
                projectIcon.setColorFilter(obj.getColor());
                dialog.dismiss();
                return true;
            }
        });

        // When the sub-task preference is on, every group starts expanded.
        if(Preferences.getIsShowSubTask(this)){
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                expandableView.expandGroup(i);
            }
        }

        Button yesButton = (Button) dialogLayout.findViewById(R.id.yes_button);
        Button noButton = (Button) dialogLayout.findViewById(R.id.no_button);
        yesButton.setText(R.string.no_project);
        noButton.setText(R.string.cancel);
        // The positive button is relabelled as the no-project choice: it sets the id to 0 and
        // removes the tint.
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                projectView.setText(R.string.no_project);
                projectId = 0;
                projectIcon.clearColorFilter();
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns the live direct children of one project, sorted by name, each as a project item; the
     * list is empty when there are none. The parent id is a long appended straight into the
     * selection.
     */
    ArrayList<SlideMenuListItemOM> getChildProjects(long parentId) {
        ArrayList<SlideMenuListItemOM> projectList = new ArrayList<SlideMenuListItemOM>();
        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND parent_project_id = " + parentId;
        Cursor cursor = getBaseContext().getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, selection, null,
                "name ASC");
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            SlideMenuListItemOM obj = new SlideMenuListItemOM();
            obj.setName(cursor.getString(cursor.getColumnIndex("name")));
            obj.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            obj.setItemType(Utils.ITEM_TYPE_PROJECT);
            obj.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
            projectList.add(obj);
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }
        return projectList;
    }

    /**
     * The same two-level picker as for projects, over the labels table and parent_label_id; a
     * selection sets labelId and redraws the label row.
     */
    void showLabelsList() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_expandable_list_layout, (ViewGroup) findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setView(dialogLayout);
        final Dialog dialog = builder.create();
        ExpandableListView expandableView = (ExpandableListView) dialogLayout.findViewById(R.id.expandable_list);


        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED
                + " )  AND ( parent_label_id = 0 OR parent_label_id IS NULL OR parent_label_id = '' )";
        Cursor cursor = getBaseContext().getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, selection, null,
                "name ASC");
        List<SlideMenuListItemOM> labels = new ArrayList<SlideMenuListItemOM>();

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            SlideMenuListItemOM obj = new SlideMenuListItemOM();
            obj.setName(cursor.getString(cursor.getColumnIndex("name")));
            obj.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            obj.setItemType(Utils.ITEM_TYPE_LABEL);
            obj.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));

            // Each top-level label costs one getChildLabels query, and only one level of children
            // is shown.
            ArrayList<SlideMenuListItemOM> childLabels = getChildLabels(cursor.getLong(cursor.getColumnIndex("_id")));
            if (childLabels.size() > 0) {
                obj.setChildItems(childLabels);
            }
            labels.add(obj);
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }
        LabelExpandableListAdapter adapter =
                new LabelExpandableListAdapter(getBaseContext(), labels, expandableView, R.drawable.label, R.drawable.label, R.layout.label_list_item,
                        R.layout.label_list_item);
        expandableView.setAdapter(adapter);
        expandableView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        expandableView.setDivider(new ColorDrawable(this.getResources().getColor(R.color.list_divider)));
        expandableView.setDividerHeight(1);
            expandableView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                            long id) {
                    SlideMenuListItemOM obj = (SlideMenuListItemOM) v.getTag();
                    labelView.setText(obj.getName());
                    labelId = id;
                    labelIcon.setColorFilter(obj.getColor());
                    dialog.dismiss();
                    return true;
                }
            });
        expandableView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                SlideMenuListItemOM obj = (SlideMenuListItemOM) v.getTag();
                labelView.setText(obj.getName());
                labelId = id;
                labelIcon.setColorFilter(obj.getColor());
                dialog.dismiss();
                return true;
            }
        });

        if(Preferences.getIsShowSubTask(this)){
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                expandableView.expandGroup(i);
            }
        }

        Button yesButton = (Button) dialogLayout.findViewById(R.id.yes_button);
        Button noButton = (Button) dialogLayout.findViewById(R.id.no_button);
        yesButton.setText(R.string.no_label);
        noButton.setText(R.string.cancel);
        // Clears the label to none: id 0, no_label text, no tint.
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                labelView.setText(R.string.no_label);
                labelId = 0;
                labelIcon.clearColorFilter();
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Direct live children of one label, sorted by name, built the same way as in
     * getChildProjects.
     */
    ArrayList<SlideMenuListItemOM> getChildLabels(long parentId) {
        ArrayList<SlideMenuListItemOM> labelList = new ArrayList<SlideMenuListItemOM>();
        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND parent_label_id = " + parentId;
        Cursor cursor = getBaseContext().getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, selection, null,
                "name ASC");
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            SlideMenuListItemOM obj = new SlideMenuListItemOM();
            obj.setName(cursor.getString(cursor.getColumnIndex("name")));
            obj.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            obj.setItemType(Utils.ITEM_TYPE_LABEL);
            obj.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));

            labelList.add(obj);
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }
        return labelList;
    }

    /**
     * Flat priority picker: every live priority becomes a group with no children, sorted by name,
     * and a tap stores its id, name and colour. The expand loop has no children to reveal here.
     */
    void showPrioritiesList() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_expandable_list_layout, (ViewGroup) findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setView(dialogLayout);
        final Dialog dialog = builder.create();
        ExpandableListView expandableView = (ExpandableListView) dialogLayout.findViewById(R.id.expandable_list);
        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
        Cursor cursor = getBaseContext().getContentResolver().query(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, selection, null,
                "name ASC");
        List<SlideMenuListItemOM> priorities = new ArrayList<SlideMenuListItemOM>();

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            SlideMenuListItemOM obj = new SlideMenuListItemOM();
            obj.setName(cursor.getString(cursor.getColumnIndex("name")));
            obj.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            obj.setItemType(Utils.ITEM_TYPE_PRIORITY);
            obj.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
            priorities.add(obj);
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }
        LabelExpandableListAdapter adapter =
                new LabelExpandableListAdapter(getBaseContext(), priorities, expandableView, R.drawable.priority, R.drawable.priority, R.layout.label_list_item,
                        R.layout.label_list_item);
        expandableView.setAdapter(adapter);
        expandableView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        expandableView.setDivider(new ColorDrawable(this.getResources().getColor(R.color.list_divider)));
        expandableView.setDividerHeight(1);
        expandableView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                SlideMenuListItemOM obj = (SlideMenuListItemOM) v.getTag();
                priorityView.setText(obj.getName());
                priorityId = id;
                priorityIcon.setColorFilter(obj.getColor());
                dialog.dismiss();
                return true;
            }
        });
        expandableView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                SlideMenuListItemOM obj = (SlideMenuListItemOM) v.getTag();
                priorityView.setText(obj.getName());
                priorityId = id;
                priorityIcon.setColorFilter(obj.getColor());
                dialog.dismiss();
                return true;
            }
        });

        if(Preferences.getIsShowSubTask(this)){
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                expandableView.expandGroup(i);
            }
        }

        Button yesButton = (Button) dialogLayout.findViewById(R.id.yes_button);
        Button noButton = (Button) dialogLayout.findViewById(R.id.no_button);
        yesButton.setText(R.string.no_priority);
        noButton.setText(R.string.cancel);
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                priorityView.setText(R.string.no_priority);
                priorityId = 0;
                priorityIcon.clearColorFilter();
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Date and time picker for the due date. The pickers write the fields as they change, through
     * dueDateListener and dueTimeListener; OK then redraws the row. The cancel button, relabelled
     * no_due_date, sets every part to 0, after which saveTask refuses to save until a date is
     * picked again.
     */
    void showDueDateDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.date_time_layout, (ViewGroup) findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setView(dialogLayout);
        final Dialog dialog = builder.create();
        dialog.setTitle(R.string.due_date);
        Button okButton = (Button) dialogLayout.findViewById(R.id.ok);
        Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancel);
        cancelButton.setText(R.string.no_due_date);
        final DatePicker datePicker = (DatePicker) dialogLayout.findViewById(R.id.datePicker1);
        final TimePicker timePicker = (TimePicker) dialogLayout.findViewById(R.id.timePicker1);
        final DateSerializer dueDate = new DateSerializer();
        // With no due date the picker opens on today, otherwise on the stored date.
        if (dueYear == 0)
            datePicker.init(dueDate.getYear(), dueDate.getMonth(), dueDate.getDay(), dueDateListener);
        else
            datePicker.init(dueYear, dueMonth, dueDay, dueDateListener);

        // The time picker opens at 0:00 after the parts were cleared, otherwise at the stored
        // time.
        timePicker.setCurrentHour(dueHours);
        timePicker.setCurrentMinute(dueMins);
        timePicker.setOnTimeChangedListener(dueTimeListener);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The date listener fires only on a change, so a picker that opened on today and
                // was not touched leaves dueYear at 0; OK then copies today's date in. The time is
                // not set here, so it keeps whatever the time picker last reported.
                if (dueYear == 0) {
                    dueYear = dueDate.getYear();
                    dueMonth = dueDate.getMonth();
                    dueDay = dueDate.getDay();
                }
                updateDueDate();
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dueYear = 0;
                dueMonth = 0;
                dueDay = 0;
                dueHours = 0;
                dueMins = 0;
                updateDueDate();
                dialog.dismiss();
            }
        });
        // The two tabs switch between the date and time pickers and swap their backgrounds; the
        // dialog opens on the date tab.
        final TextView showDate = (TextView) dialogLayout.findViewById(R.id.show_date);
        final TextView showTime = (TextView) dialogLayout.findViewById(R.id.show_time);
        showDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                timePicker.setVisibility(View.GONE);
                datePicker.setVisibility(View.VISIBLE);
                showTime.setBackgroundResource(R.color.background);
                showDate.setBackgroundResource(R.drawable.rounded_corners);
            }
        });
        showTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);
                showDate.setBackgroundResource(R.color.background);
                showTime.setBackgroundResource(R.drawable.rounded_corners);
            }
        });
        timePicker.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);
        showTime.setBackgroundResource(R.color.background);
        showDate.setBackgroundResource(R.drawable.rounded_corners);
        dialog.show();
    }

    /**
     * Fields change as soon as the picker moves, even if the dialog is later closed without OK;
     * the row text only catches up on the next updateDueDate.
     */
    DatePicker.OnDateChangedListener dueDateListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            dueYear = year;
            dueMonth = monthOfYear;
            dueDay = dayOfMonth;
        }

    };
    /**
     * Stores the 24-hour hour and the minute as the time picker reports them.
     */
    TimePicker.OnTimeChangedListener dueTimeListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            dueHours = hourOfDay;
            dueMins = minute;
        }
    };

    /**
     * Redraws the due date row: dueYear 0 shows no_due_date with no tint, otherwise day, short
     * month name and year separated by two spaces, then " at " and Utils.buildTimeString. For
     * example dueDay 5 with month index 2 gives 5, the short name Utils returns for index 2, the
     * year, then " at " and the formatted time.
     */
    void updateDueDate() {
        if (dueYear == 0) {
            dueDateView.setText(R.string.no_due_date);
            due_dateIcon.clearColorFilter();
        } else {
            String monthName = Utils.getMonthShortName(dueMonth, getBaseContext());
            String date = dueDay + "  " + monthName + "  " + dueYear;
            date = date + " at " + Utils.buildTimeString(dueHours, dueMins);
            dueDateView.setText(date);
            due_dateIcon.setColorFilter(Utils.DUE_DATE_COLOR);
        }
    }

    /**
     * List positions 0 to 6 map in order to no reminder, same day, one, two, three and four days
     * before, and a week before; the items array and the branches must stay in the same order.
     * Only the type is stored; the reminder time is worked out at save.
     */
    void showReminderDialog() {
        final CharSequence[] items =
                {this.getResources().getString(R.string.remind_before_no_reminder), this.getResources().getString(R.string.remind_before_same_day),
                        this.getResources().getString(R.string.remind_before_one_day), this.getResources().getString(R.string.remind_before_two_days),
                        this.getResources().getString(R.string.remind_before_three_days), this.getResources().getString(R.string.remind_before_four_days),
                        this.getResources().getString(R.string.remind_before_week),};

        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    reminderType = Utils.REMINDER_BEFORE_NO_REMINDER;
                } else if (item == 1) {
                    reminderType = Utils.REMINDER_BEFORE_SAME_DAY;
                } else if (item == 2) {
                    reminderType = Utils.REMINDER_BEFORE_ONE_DAY;
                } else if (item == 3) {
                    reminderType = Utils.REMINDER_BEFORE_TWO_DAYS;
                } else if (item == 4) {
                    reminderType = Utils.REMINDER_BEFORE_THREE_DAY;
                } else if (item == 5) {
                    reminderType = Utils.REMINDER_BEFORE_FOUR_DAYS;
                } else if (item == 6) {
                    reminderType = Utils.REMINDER_BEFORE_WEEK;
                }
                updateReminderDate();
            }
        });
        builder.show();
    }

    /**
     * The tint shows whether any reminder is set and the text follows the type; an unmatched type
     * keeps the previous text.
     */
    void updateReminderDate() {
        if (reminderType == Utils.REMINDER_BEFORE_NO_REMINDER)
            reminderIcon.clearColorFilter();
        else
            reminderIcon.setColorFilter(Utils.REMINDER_COLOR);
        if (reminderType == Utils.REMINDER_BEFORE_NO_REMINDER) {
            reminderView.setText(R.string.remind_before_no_reminder);
        } else if (reminderType == Utils.REMINDER_BEFORE_SAME_DAY) {
            reminderView.setText(R.string.remind_before_same_day);
        } else if (reminderType == Utils.REMINDER_BEFORE_ONE_DAY) {
            reminderView.setText(R.string.remind_before_one_day);
        } else if (reminderType == Utils.REMINDER_BEFORE_TWO_DAYS) {
            reminderView.setText(R.string.remind_before_two_days);
        } else if (reminderType == Utils.REMINDER_BEFORE_THREE_DAY) {
            reminderView.setText(R.string.remind_before_three_days);
        } else if (reminderType == Utils.REMINDER_BEFORE_FOUR_DAYS) {
            reminderView.setText(R.string.remind_before_four_days);
        } else if (reminderType == Utils.REMINDER_BEFORE_WEEK) {
            reminderView.setText(R.string.remind_before_week);
        }
    }

    /**
     * Offers location actions only when Play Services is available and a latitude is stored.
     * Opening the location builds a geo: URI from the stored coordinates and targets the maps
     * package when it resolves, otherwise it opens a maps web URL; any exception is shown in an
     * error snackbar. The last item clears all three location fields and the tint.
     */
    void showLocationOptions() {
        if (!checkPlayServices()) {
            return;
        }
        if (locationLat.trim().length() == 0) {
            return;
        }
        final CharSequence[] items =
                {getResources().getString(R.string.go_to_location_maps), this.getResources().getString(R.string.change_location),
                        this.getResources().getString(R.string.no_location)};

        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    try {
                        // Locale.ENGLISH keeps the format fixed; the coordinates are already
                        // strings and go in as stored, e.g. latitude 12.5 and longitude 7.25 give
                        // geo:12.5,7.25.
                        String uriString1 = String.format(Locale.ENGLISH, "geo:%s,%s", locationLat, locationLong);

                        Uri uri = Uri.parse(uriString1);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setPackage("com.google.android.apps.maps");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            uriString1 = "http://maps.google.com/maps?q=loc:" + locationLat + "," + locationLong;
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString1)));
                        }
                    } catch (Exception e) {
                        Snackbar snack = Snackbar.make(statusView, e.getMessage(), Snackbar.LENGTH_LONG).setAction("Action", null);
                        View snackView = snack.getView();
                        snackView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                        TextView textView = (TextView) snackView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                        snack.show();
                    }
                } else if (item == 2) {
                    locationName = "";
                    locationLat = "";
                    locationLong = "";
                    locationView.setText("");
                    locationIcon.clearColorFilter();
                }
            }
        });
        builder.show();
    }

    /**
     * Lists the contacts in the app's own table, not the device address book, sorted by first name
     * and each tinted with the selected-contact colour. The dialog is kept in contactsDialog so
     * the add flow, editContact and deleteContact can close it. Tapping a row selects that
     * contact; the second button clears the selection.
     */
    void showContactsList() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_list_layout, (ViewGroup) findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setView(dialogLayout);
        contactsDialog = builder.create();
        ListView listView = (ListView) dialogLayout.findViewById(R.id.list);
        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
        Cursor cursor = getBaseContext().getContentResolver().query(ContactOM.CONTENT_URI, CONTACT_PROJECTION, selection, null,
                "fname ASC ");
        List<SlideMenuListItemOM> contacts = new ArrayList<SlideMenuListItemOM>();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            SlideMenuListItemOM obj = new SlideMenuListItemOM();
            obj.setName(cursor.getString(cursor.getColumnIndex("fname")));
            obj.setContactNumber(cursor.getString(cursor.getColumnIndex("contact")));
            obj.setColor(Utils.CONTACT_SELECTED_COLOR);
            obj.setItemType(Utils.ITEM_TYPE_CONTACT);
            obj.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
            contacts.add(obj);
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }
        ContactsExpandableListAdapter adapter =
                new ContactsExpandableListAdapter(getBaseContext(), contacts, true, null, this, null);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        listView.setDivider(new ColorDrawable(this.getResources().getColor(R.color.list_divider)));
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                SlideMenuListItemOM obj = (SlideMenuListItemOM) v.getTag();
                // Line breaks in the stored name become spaces so the row stays on one line.
                contactView.setText(obj.getName().replace("\n", " "));
                // The id here comes from the tagged item, not from the click's id argument as in
                // the project and label pickers.
                contactId = obj.getItemId();
                contactIcon.setColorFilter(obj.getColor());
                Log.i("Tag", "ContactId - " + contactId);
                contactsDialog.dismiss();
            }
        });

        Button addContactButton = (Button) dialogLayout.findViewById(R.id.yes_button);
        Button noContactButton = (Button) dialogLayout.findViewById(R.id.no_button);
        addContactButton.setText(R.string.add_contact);
        noContactButton.setText(R.string.no_contact);
        final Context mContext = this;
        addContactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The list closes before the add choice appears. "Add new" opens addNewContact;
                // "select from contacts" opens the system picker for phone entries, whose result
                // onActivityResult handles under SELECT_CONTACT_REQUEST_CODE.
                contactsDialog.dismiss();
                final CharSequence[] contactAddMethods =
                        {getResources().getString(R.string.add_new), AddRecursiveTask.this.getResources().getString(R.string.select_from_contacts)};

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.Default_Popup);
                builder.setItems(contactAddMethods, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            addNewContact();
                        } else if (item == 1) {
                            Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                            startActivityForResult(intent, SELECT_CONTACT_REQUEST_CODE);
                        }
                    }
                });
                builder.show();


            }
        });
        noContactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                contactId = 0;
                contactView.setText(R.string.no_contact);
                contactIcon.clearColorFilter();
                contactsDialog.dismiss();
            }
        });
        contactsDialog.show();
    }

    /**
     * Dialog that creates a contact in the app's table and selects it. An empty name shows an
     * error snackbar and keeps the dialog open. The cancel button, labelled no_contact, only
     * closes the dialog and leaves the current selection as it was.
     */
    private void addNewContact() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.add_contact, (ViewGroup) findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setView(dialogLayout);
        final Dialog dialog = builder.create();
        dialog.setTitle(R.string.add_contact);
        Button okButton = (Button) dialogLayout.findViewById(R.id.ok);
        Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancel);
        cancelButton.setText(R.string.no_contact);
        final EditText contactName = (EditText) dialogLayout.findViewById(R.id.name);
        final EditText phoneNumber = (EditText) dialogLayout.findViewById(R.id.phone_number);

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (contactName.getText().toString().length() == 0) {
                    hideKeyBoard();
                    Snackbar snack = Snackbar.make(statusView, R.string.no_name, Snackbar.LENGTH_LONG).setAction("Action", null);
                    View snackView = snack.getView();
                    snackView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                    TextView textView = (TextView) snackView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                    snack.show();
                    return;
                }
                ContentValues values = new ContentValues();
                values.put("fname", contactName.getText().toString());
                values.put("contact", phoneNumber.getText().toString());
                Uri uri = getContentResolver().insert(ContactOM.CONTENT_URI, values);
                try {
                    // The new id is the second path segment of the URI the insert returns, e.g. a
                    // path of the form table/42 gives 42. If parsing fails the row is still
                    // inserted but not selected.
                    contactId = Long.parseLong(uri.getPathSegments().get(1).toString().trim());
                    contactView.setText(contactName.getText().toString());
                    contactIcon.setColorFilter(Utils.CONTACT_SELECTED_COLOR);

                } catch (Exception e) {
                }
                hideKeyBoard();
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyBoard();
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Request code passed to the system contact picker and matched in onActivityResult.
     */
    int SELECT_CONTACT_REQUEST_CODE = 3006;
    /**
     * The contacts list dialog currently open, replaced on each showContactsList call; it is null
     * until then, which the try blocks around dismiss tolerate.
     */
    Dialog contactsDialog = null;

    /**
     * Edits one app contact in a dialog prefilled with its name and number. It closes the open
     * contacts list first, updates the row by id on OK, and reopens the list on both OK and cancel
     * so the change shows. An empty name keeps the dialog open.
     */
    public void editContact(String name, String number, final long cId) {
        try {
            contactsDialog.dismiss();
        } catch (Exception e) {
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.add_contact, (ViewGroup) findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setView(dialogLayout);
        final Dialog dialog = builder.create();
        dialog.setTitle(R.string.add_contact);
        Button okButton = (Button) dialogLayout.findViewById(R.id.ok);
        Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancel);
        cancelButton.setText(R.string.no_contact);
        final EditText contactName = (EditText) dialogLayout.findViewById(R.id.name);
        final EditText phoneNumber = (EditText) dialogLayout.findViewById(R.id.phone_number);
        contactName.setText(name);
        phoneNumber.setText(number);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (contactName.getText().toString().length() == 0) {
                    hideKeyBoard();
                    Snackbar snack = Snackbar.make(statusView, R.string.no_name, Snackbar.LENGTH_LONG).setAction("Action", null);
                    View snackView = snack.getView();
                    snackView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                    TextView textView = (TextView) snackView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                    snack.show();
                    return;
                }
                ContentValues values = new ContentValues();
                values.put("fname", contactName.getText().toString());
                values.put("contact", phoneNumber.getText().toString());
                Uri uri = ContentUris.withAppendedId(ContactOM.CONTENT_URI, cId);
                getContentResolver().update(uri, values, null, null);
                Log.i("Tag", cId + " - " + contactId);
                // Only the selected contact's row text is renamed; other contacts show the new
                // name once the list reopens.
                if (cId == contactId) {
                    contactView.setText(contactName.getText().toString());
                }
                hideKeyBoard();
                showContactsList();
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyBoard();
                showContactsList();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Deletes one app contact by id and reopens the list so it disappears from it.
     */
    public void deleteContact(long cId) {
        try {
            contactsDialog.dismiss();
        } catch (Exception e) {
        }

        Uri uri = ContentUris.withAppendedId(ContactOM.CONTENT_URI, cId);
        getContentResolver().delete(uri, null, null);
        showContactsList();
        // When the deleted contact was the selected one, the selection falls back to none so
        // saveTask does not write the removed id.
        if (cId == contactId) {
            contactId = 0;
            contactView.setText(R.string.no_contact);
            contactIcon.clearColorFilter();
        }

    }

    /**
     * Position 0 is yes and 1 is no; the row text is taken from the chosen item.
     */
    void showStarredOptions() {
        final CharSequence[] items = {getResources().getString(R.string.yes), this.getResources().getString(R.string.no),};

        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                starredView.setText(items[item]);
                if (item == 0) {
                    starred = Utils.TASK_STARRED_YES;
                    starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
                } else if (item == 1) {
                    starred = Utils.TASK_STARRED_NO;
                    starredIcon.clearColorFilter();
                }
            }
        });
        builder.show();
    }

    /**
     * Edits amount and quantity. An empty amount means none (-1), an amount that does not parse
     * leaves the dialog open with both fields unchanged, and the quantity is stored trimmed or as
     * empty. The cancel button, labelled no_price, clears both.
     */
    void showPriceDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.price_layout, (ViewGroup) findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setView(dialogLayout);
        final Dialog dialog = builder.create();
        dialog.setTitle(R.string.price);
        Button okButton = (Button) dialogLayout.findViewById(R.id.ok);
        Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancel);
        cancelButton.setText(R.string.no_price);
        final EditText amountView = (EditText) dialogLayout.findViewById(R.id.amount);
        final EditText quantityView = (EditText) dialogLayout.findViewById(R.id.quantity);
        // A stored amount of -1 or less opens with an empty box; anything above -1 is shown.
        if (amount > -1)
            amountView.setText(amount + "");
        quantityView.setText(quantity + "");
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (amountView.getText().toString().trim().length() == 0) {
                    amount = -1;
                } else {
                    // An amount that is not a number (e.g. "." or "12,5") keeps the dialog open.
                    try {
                        amount = Double.parseDouble(amountView.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        return;
                    }
                }
                if (quantityView.getText().toString().trim().length() == 0) {
                    quantity = "";
                } else {
                    quantity = quantityView.getText().toString().trim();
                }
                hideKeyBoard();
                updatePriceView();
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                amount = -1;
                quantity = "";
                hideKeyBoard();
                updatePriceView();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the price row from the fields: the amount part appears when amount is above -1, the
     * quantity part when quantity is not empty, joined by a comma. For example amount 12.5 and
     * quantity 3 give the amount label, ": 12.5, ", the quantity label and ": 3"; amount -1 with
     * an empty quantity shows no_price with no tint.
     */
    void updatePriceView() {
        if ((amount > -1) || (quantity.length() > 0)) {
            String text = "";
            if (amount > -1) {
                text = this.getString(R.string.amount) + ": " + amount;
            }
            if (quantity.length() > 0) {
                if (text.length() > 0)
                    text = text + ", ";
                text = text + this.getString(R.string.quantity) + ": " + quantity;
            }
            priceView.setText(text);
            priceIcon.setColorFilter(Utils.PRICE_SELECTED_COLOR);
        } else {
            priceView.setText(R.string.no_price);
            priceIcon.clearColorFilter();
        }
    }

    /**
     * Date-only picker for the end of the series: the time picker and the date and time tabs are
     * hidden. The picker writes the end date fields as it changes; OK fills in today when nothing
     * was chosen and redraws the row. Cancel only closes the dialog, so changes the picker has
     * already written stay in the fields.
     */
    void showEndDateDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.date_time_layout, (ViewGroup) findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setView(dialogLayout);
        final Dialog dialog = builder.create();
        dialog.setTitle(R.string.end_date);
        Button okButton = (Button) dialogLayout.findViewById(R.id.ok);
        Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancel);
        cancelButton.setText(R.string.cancel);
        final DatePicker datePicker = (DatePicker) dialogLayout.findViewById(R.id.datePicker1);
        final TimePicker timePicker = (TimePicker) dialogLayout.findViewById(R.id.timePicker1);
        final DateSerializer endDate = new DateSerializer();
        if (endDateYear == 0)
            datePicker.init(endDate.getYear(), endDate.getMonth(), endDate.getDay(), endDateListener);
        else
            datePicker.init(endDateYear, endDateMonth, endDateDay, endDateListener);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (endDateYear == 0) {
                    endDateYear = endDate.getYear();
                    endDateMonth = endDate.getMonth();
                    endDateDay = endDate.getDay();
                }
                updateEndDate();
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final TextView showDate = (TextView) dialogLayout.findViewById(R.id.show_date);
        final TextView showTime = (TextView) dialogLayout.findViewById(R.id.show_time);
        timePicker.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);
        // With the tabs hidden, the time picker cannot be reached in this dialog.
        showDate.setVisibility(View.GONE);
        showTime.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Writes the end date fields directly as the picker moves, like the due date listener.
     */
    DatePicker.OnDateChangedListener endDateListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            endDateYear = year;
            endDateMonth = monthOfYear;
            endDateDay = dayOfMonth;
        }

    };

    /**
     * Shows day, short month name and year separated by two spaces, with no time, since saveTask
     * fixes the end at 23:59; endDateYear 0 shows no_end_date with no tint.
     */
    void updateEndDate() {
        if (endDateYear == 0) {
            endDateView.setText(R.string.no_end_date);
            endDateIcon.clearColorFilter();
        } else {
            String monthName = Utils.getMonthShortName(endDateMonth, getBaseContext());
            String date = endDateDay + "  " + monthName + "  " + endDateYear;
            endDateView.setText(date);
            endDateIcon.setColorFilter(Utils.END_DATE_COLOR);
        }
    }

    /**
     * List positions 0 to 16 map in order to no repeat, weekly, every two to eight weeks, every 30
     * days, monthly, every two to six months and yearly. The items array and the branches must
     * stay in the same order. The choice is drawn by updateRepeatView, which also shows or hides
     * the end date row.
     */
    void showRepeatDialog() {
        final CharSequence[] items =
                {this.getResources().getString(R.string.repeat_no), this.getResources().getString(R.string.repeat_weekly),
                        this.getResources().getString(R.string.repeat_two_weeks), this.getResources().getString(R.string.repeat_three_weeks),
                        this.getResources().getString(R.string.repeat_four_weeks), this.getResources().getString(R.string.repeat_five_weeks),
                        this.getResources().getString(R.string.repeat_six_weeks), this.getResources().getString(R.string.repeat_seven_weeks),
                        this.getResources().getString(R.string.repeat_eight_weeks), this.getResources().getString(R.string.repeat_30_days),
                        this.getResources().getString(R.string.repeat_monthly), this.getResources().getString(R.string.repeat_two_months),
                        this.getResources().getString(R.string.repeat_three_months), this.getResources().getString(R.string.repeat_four_months),
                        this.getResources().getString(R.string.repeat_five_months), this.getResources().getString(R.string.repeat_six_months),
                        this.getResources().getString(R.string.repeat_yearly),};

        AlertDialog.Builder builder = new AlertDialog.Builder(AddRecursiveTask.this, R.style.Default_Popup);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    repeatType = Utils.REPEAT_NO;
                } else if (item == 1) {
                    repeatType = Utils.REPEAT_WEEKLY;
                } else if (item == 2) {
                    repeatType = Utils.REPEAT_TWO_WEEKS;
                } else if (item == 3) {
                    repeatType = Utils.REPEAT_THREE_WEEKS;
                } else if (item == 4) {
                    repeatType = Utils.REPEAT_FOUR_WEEKS;
                } else if (item == 5) {
                    repeatType = Utils.REPEAT_FIVE_WEEKS;
                } else if (item == 6) {
                    repeatType = Utils.REPEAT_SIX_WEEKS;
                } else if (item == 7) {
                    repeatType = Utils.REPEAT_SEVEN_WEEKS;
                } else if (item == 8) {
                    repeatType = Utils.REPEAT_EIGHT_WEEKS;
                } else if (item == 9) {
                    repeatType = Utils.REPEAT_30_DAYS;
                } else if (item == 10) {
                    repeatType = Utils.REPEAT_MONTHLY;
                } else if (item == 11) {
                    repeatType = Utils.REPEAT_TWO_MONTHS;
                } else if (item == 12) {
                    repeatType = Utils.REPEAT_THREE_MONTHS;
                } else if (item == 13) {
                    repeatType = Utils.REPEAT_FOUR_MONTHS;
                } else if (item == 14) {
                    repeatType = Utils.REPEAT_FIVE_MONTHS;
                } else if (item == 15) {
                    repeatType = Utils.REPEAT_SIX_MONTHS;
                } else if (item == 16) {
                    repeatType = Utils.REPEAT_YEARLY;
                }
                updateRepeatView();
            }
        });
        builder.show();
    }

    /**
     * Draws the repeat row and keeps the end date row in step: any repeat shows it and tints the
     * repeat icon, no repeat hides it with its border and clears the tint. The end date fields are
     * not reset when the row is hidden.
     */
    void updateRepeatView() {
        if (repeatType == Utils.REPEAT_NO) {
            repeatIcon.clearColorFilter();
        } else {
            endDateLayout.setVisibility(View.VISIBLE);
            repeatIcon.setColorFilter(Utils.REPEAT_COLOR);
            TextView end_date_border = (TextView) findViewById(R.id.end_date_border);
            end_date_border.setVisibility(View.VISIBLE);
        }
        if (repeatType == Utils.REPEAT_NO) {
            repeatView.setText(R.string.repeat_no);
            endDateLayout.setVisibility(View.GONE);
            TextView end_date_border = (TextView) findViewById(R.id.end_date_border);
            end_date_border.setVisibility(View.GONE);
        } else if (repeatType == Utils.REPEAT_WEEKLY) {
            repeatView.setText(R.string.repeat_weekly);
        } else if (repeatType == Utils.REPEAT_TWO_WEEKS) {
            repeatView.setText(R.string.repeat_two_weeks);
        } else if (repeatType == Utils.REPEAT_THREE_WEEKS) {
            repeatView.setText(R.string.repeat_three_weeks);
        } else if (repeatType == Utils.REPEAT_FOUR_WEEKS) {
            repeatView.setText(R.string.repeat_four_weeks);
        } else if (repeatType == Utils.REPEAT_FIVE_WEEKS) {
            repeatView.setText(R.string.repeat_five_weeks);
        } else if (repeatType == Utils.REPEAT_SIX_WEEKS) {
            repeatView.setText(R.string.repeat_six_weeks);
        } else if (repeatType == Utils.REPEAT_SEVEN_WEEKS) {
            repeatView.setText(R.string.repeat_seven_weeks);
        } else if (repeatType == Utils.REPEAT_EIGHT_WEEKS) {
            repeatView.setText(R.string.repeat_eight_weeks);
        } else if (repeatType == Utils.REPEAT_30_DAYS) {
            repeatView.setText(R.string.repeat_30_days);
        } else if (repeatType == Utils.REPEAT_MONTHLY) {
            repeatView.setText(R.string.repeat_monthly);
        } else if (repeatType == Utils.REPEAT_TWO_MONTHS) {
            repeatView.setText(R.string.repeat_two_months);
        } else if (repeatType == Utils.REPEAT_THREE_MONTHS) {
            repeatView.setText(R.string.repeat_three_months);
        } else if (repeatType == Utils.REPEAT_FOUR_MONTHS) {
            repeatView.setText(R.string.repeat_four_months);
        } else if (repeatType == Utils.REPEAT_FIVE_MONTHS) {
            repeatView.setText(R.string.repeat_five_months);
        } else if (repeatType == Utils.REPEAT_SIX_MONTHS) {
            repeatView.setText(R.string.repeat_six_months);
        } else if (repeatType == Utils.REPEAT_YEARLY) {
            repeatView.setText(R.string.repeat_yearly);
        }
    }

    /**
     * Checks and stores the form. The title must not be blank, a due date must be set, and for a
     * repeating series the due date must not fall after the end date; each failure shows an error
     * snackbar and returns with nothing written. Editing deletes the old definition row first.
     * With a repeat, a new definition row is inserted and the task row points at it; with no
     * repeat only the task row is inserted, with recursive_id 0.
     */
    void saveTask() {
        String taskTitle = title.getText().toString().trim();
        if (taskTitle.length() == 0) {
            Snackbar snack = Snackbar.make(statusView, R.string.no_task_title, Snackbar.LENGTH_LONG).setAction("Action", null);
            View snackView = snack.getView();
            snackView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
            TextView textView = (TextView) snackView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
            snack.show();
            return;
        }
        DateSerializer dateSerializer = new DateSerializer();
        long date, endDate;
        if (dueYear > 0) {
            // The serialized due time built from the picked parts.
            DateSerializer dueDate = new DateSerializer(dueYear, dueMonth, dueDay, dueHours, dueMins);
            date = dueDate.getSerializedDate();
            // The end date is taken at 23:59 of its day, so the end day itself is included. A due
            // date on the same day as the end date passes the check below whatever its time.
            // With no end date picked (endDateYear 0) the series has no end: Long.MAX_VALUE.
            DateSerializer endDate1 = new DateSerializer(endDateYear, endDateMonth, endDateDay, 23, 59);
            endDate = endDateYear == 0 ? Long.MAX_VALUE : endDate1.getSerializedDate();
            if (repeatType != Utils.REPEAT_NO) {
                // e.g. due on day 12 at 09:00 with the end on day 11 fails, since the end is 23:59
                // on day 11, which is earlier.
                if (date > endDate) {
                    Snackbar snack = Snackbar.make(statusView, R.string.invalid_end_date, Snackbar.LENGTH_LONG).setAction("Action", null);
                    View snackView = snack.getView();
                    snackView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                    TextView textView = (TextView) snackView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                    snack.show();
                    return;
                }
            }
        } else {
            Snackbar snack = Snackbar.make(statusView, R.string.invalid_due_date, Snackbar.LENGTH_LONG).setAction("Action", null);
            View snackView = snack.getView();
            snackView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
            TextView textView = (TextView) snackView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
            snack.show();
            return;
        }
        // An edit is saved as a delete plus an insert, so the definition gets a new id; the delete
        // uses the intent's data URI and Id as onCreate set them.
        if (is_update) {
            Uri urlTemp = getIntent().getData();
            Uri uri = ContentUris.withAppendedId(urlTemp, Id);
            getContentResolver().delete(uri, null, null);
        }

        ContentValues values;
        Uri uri;
        String rowId = "";
        // Values of the task row itself
        values = new ContentValues();
        values.put("title", taskTitle);
        values.put("description", description.getText().toString());
        values.put("icon", iconName);
        values.put("status", status);
        values.put("project_id", projectId);
        values.put("label_id", labelId);
        values.put("priority_id", priorityId);
        values.put("task_date", date);
        values.put("loc_lat", locationLat);
        values.put("loc_long", locationLong);
        values.put("location_name", locationName);
        values.put("contact_id", contactId);
        values.put("is_starred", starred);
        values.put("amount", amount);
        values.put("quantity", quantity);
        values.put("quantity_units", quantityUnits);
        if (repeatType != Utils.REPEAT_NO) {
            // The next occurrence comes from the repeat type, the due time and the due day of the
            // month, then is set back to the due hour and minute, so occurrences keep the picked
            // time of day.
            long nextDate = Utils.calculateNextPaymentDate(repeatType, date, dueDay);
            DateSerializer nextDateObject = new DateSerializer(nextDate);
            nextDateObject.setHours(dueHours);
            nextDateObject.setMinutes(dueMins);
            nextDate = nextDateObject.getSerializedDate();

            // The recurring definition is stored first; the task row links to it via recursive_id
            ContentValues recursiveValues = new ContentValues();
            recursiveValues.put("title", taskTitle);
            recursiveValues.put("description", description.getText().toString());
            recursiveValues.put("icon", iconName);
            recursiveValues.put("status", status);
            recursiveValues.put("project_id", projectId);
            recursiveValues.put("label_id", labelId);
            recursiveValues.put("priority_id", priorityId);
            recursiveValues.put("task_date", date);
            recursiveValues.put("reminder_date", reminderType);
            recursiveValues.put("loc_lat", locationLat);
            recursiveValues.put("loc_long", locationLong);
            recursiveValues.put("location_name", locationName);
            recursiveValues.put("contact_id", contactId);
            recursiveValues.put("is_starred", starred);
            recursiveValues.put("amount", amount);
            recursiveValues.put("quantity", quantity);
            recursiveValues.put("quantity_units", quantityUnits);
            recursiveValues.put("recursive_type", repeatType);
            recursiveValues.put("rend_date", endDate);
            recursiveValues.put("next_date", nextDate);
            uri = getContentResolver().insert(RecursiveTaskOM.CONTENT_URI, recursiveValues);
            // The new definition's id is the second path segment of the URI the insert returns.
            rowId = uri.getPathSegments().get(1);
        } else {
            rowId = "0";
        }
        // At this point rowId holds either the new definition's id or "0".
        if (rowId != "")
            values.put("recursive_id", rowId);
        // From here on, date holds the task row's reminder time, not the due date. It is computed
        // with the reminder type picked in the dialog, as for the generated occurrences.
        date = Utils.calculateReminderDate(reminderType, date);
        values.put("reminder_date", date);
        // The task row is inserted after the definition, so its recursive_id can refer to it.
        getContentResolver().insert(TaskOM.CONTENT_URI, values);
        // After the inserts: Utils creates any further occurrences from the stored definitions,
        // alarms are set with the new rows in place, and widgets refresh before finish closes the
        // form.
        Utils.addNewRecursiveTasks(this);
        Utils.setAlarm(AddRecursiveTask.this);
        updateWidget();
        finish();

    }

    /**
     * Handles two results. From the contact picker it reads the number and display name of the
     * returned phone entry, copies them into the app's contacts table as a new row and selects it;
     * a cancelled pick does nothing. From the templates list, a TEMPLATE_RESPONSE carries the
     * template id as a string extra that loadTemplate applies; any exception there is only
     * printed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SELECT_CONTACT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Uri uri = intent.getData();
                String[] projection = {Phone.NUMBER, Phone.DISPLAY_NAME};
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                // The returned URI points at one phone entry, so only the first row is read.
                cursor.moveToFirst();
                int numberColumnIndex = cursor.getColumnIndex(Phone.NUMBER);
                String phoneNumber = cursor.getString(numberColumnIndex);
                int nameColumnIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                String name = cursor.getString(nameColumnIndex);
                cursor.close();
                ContentValues values = new ContentValues();
                values.put("contact", phoneNumber);
                values.put("fname", name);
                uri = getContentResolver().insert(ContactOM.CONTENT_URI, values);
                try {
                    contactId = Long.parseLong(uri.getPathSegments().get(1).toString().trim());
                    contactView.setText(name);
                } catch (Exception e) {
                }
            }
        } else if (requestCode == Utils.TEMPLATE_REQUEST) {
            if (resultCode == Utils.TEMPLATE_RESPONSE) {
                Bundle bundle;
                try {
                    bundle = intent.getExtras();
                    String templateId = (String) bundle.get(Utils.TEMPLATE_ID);
                    loadTemplate(templateId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise it shows one of two error
     * snackbars, chosen by whether the error is user-resolvable, and returns false without
     * offering a fix.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Snackbar snack = Snackbar.make(statusView, "Google Play Services Not Found", Snackbar.LENGTH_LONG).setAction("Action", null);
                View snackView = snack.getView();
                snackView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                TextView textView = (TextView) snackView.findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                snack.show();
            } else {
                Log.i("Tag", "This device is not supported.");
                Snackbar snack =
                        Snackbar.make(statusView, "This device is not supported for required Google Play Services", Snackbar.LENGTH_LONG).setAction("Action",
                                null);
                View snackView = snack.getView();
                snackView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                TextView textView = (TextView) snackView.findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                snack.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the menu each time: clears it, inflates the shared task menu, adds alternative
     * actions for the intent's data URI, then sets item visibility. Share and make-recurrent are
     * always hidden, delete and make-template appear only when editing an existing definition
     * because both act on Id, and templates always appears.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.task_option_menu, menu);
        Intent intent = new Intent(null, getIntent().getData());
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, AddTask.class), null,
                intent, 0, null);
        MenuItem item = menu.findItem(R.id.menu_share);
        item.setEnabled(false);
        item.setVisible(false);

        item = menu.findItem(R.id.menu_make_recurrent);
        item.setVisible(false);
        if (!is_update) {
            item = menu.findItem(R.id.menu_delete);
            item.setEnabled(false);
            item.setVisible(false);

            item = menu.findItem(R.id.menu_make_template);
            item.setVisible(false);
        } else {
            item = menu.findItem(R.id.menu_make_template);
            item.setVisible(true);
        }
        item = menu.findItem(R.id.menu_templates);
        item.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Routes menu actions: up closes the form, delete asks for confirmation, make-template opens
     * AddTemplate for this definition, and templates opens the list for a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Uri urlTemp = getIntent().getData();
        Uri uri = ContentUris.withAppendedId(urlTemp, Id);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_delete:
                deleteRecursiveTask();
                return true;
            case R.id.menu_make_recurrent: {
                Intent intent = new Intent(getBaseContext(), AddRecursiveTask.class);
                intent.putExtra(Utils.COPY_FROM_BILL, "" + Id);
                startActivity(intent);
                return true;
            }
            // The template is created from the current definition's Id, passed as a string extra
            // with a flag that tells AddTemplate to read it from the recurring table.
            case R.id.menu_make_template: {
                Intent intent = new Intent(getBaseContext(), AddTemplate.class);
                intent.putExtra(Utils.COPY_FROM_BILL, "" + Id);
                intent.putExtra("from_recursive", true);
                startActivity(intent);
                return true;
            }
            case R.id.menu_share:
                // Builds plain text from the title, the due date and price rows as displayed, and
                // the description, and hands it to a share chooser.
                String text = "Name : " + title.getText().toString() + "\n" +
                        "Date : " + dueDateView.getText().toString() + "\n" +
                        "Price : " + priceView.getText().toString() + "\n";
                if (dueYear > 0)
                    text += "\n Last Date : " + dueDateView.getText().toString();
                text += "\n" + description.getText().toString();
                String subject = title.getText().toString();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                Intent chooser = Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via));
                startActivity(chooser);
                return true;

            case R.id.menu_templates:
                showTemplatesList();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Asks for confirmation and, on yes, deletes the definition addressed by the intent's data URI
     * plus Id and closes the form; no only closes the dialog.
     */
    private void deleteRecursiveTask() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.Default_Popup);
        // Setting Dialog Title
        alertDialog.setTitle(R.string.confirm);
        // Setting Dialog Message
        alertDialog.setMessage(R.string.recursive_delete_message);
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Uri urlTemp = getIntent().getData();
                Uri uri = ContentUris.withAppendedId(urlTemp, Id);
                getContentResolver().delete(uri, null, null);
                finish();
            }
        });
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Showing Alert Message
        AlertDialog deleteDialog = alertDialog.create();
        deleteDialog.show();
    }

    /**
     * Opens the templates list in selection mode; the chosen template comes back through
     * onActivityResult under TEMPLATE_REQUEST.
     */
    private void showTemplatesList() {
        Intent intent = new Intent(getBaseContext(), TemplatesList.class);
        intent.putExtra(Utils.SELECT_LIST_ITEM, true);
        startActivityForResult(intent, Utils.TEMPLATE_REQUEST);

    }

    /**
     * Fills the form from a live template row, as loadFromTask does, and also redraws the due date
     * when the template has one. It leaves is_update unchanged, so applying a template while
     * editing still replaces the same definition on save. Reminder, repeat and end date keep their
     * values, and an id with no row changes nothing.
     */
    private void loadTemplate(String templateId) {
        String selection = " ( is_mark_deleted IS NULL  OR is_mark_deleted != " + Utils.IS_DELETED + " ) AND _id = ?";
        Cursor cursor = getBaseContext().getContentResolver().query(TemplateOM.CONTENT_URI, TemplatesList.PROJECTION, selection,
                new String[]{templateId}, "title ASC , task_date ASC ");
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        cursor.moveToFirst();

        title.setText(cursor.getString(cursor.getColumnIndex("title")));
        description.setText(cursor.getString(cursor.getColumnIndex("description")));
        iconName = cursor.getString(cursor.getColumnIndex("icon"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        if (status == Utils.TASK_STATE_NOT_STARTED) {
            statusIcon.clearColorFilter();
            statusView.setText(R.string.status_not_started);
        } else if (status == Utils.TASK_STATE_UNDER_PROGRESS) {
            statusIcon.setColorFilter(Utils.TASK_STATE_UNDER_PROGRESS_COLOR);
            statusView.setText(R.string.status_under_progress);
        } else if (status == Utils.TASK_STATE_COMPLETED) {
            statusIcon.setColorFilter(Utils.TASK_STATE_COMPLETED_COLOR);
            statusView.setText(R.string.status_completed);
        }
        projectId = cursor.getLong(cursor.getColumnIndex("project_id"));
        String id = this.projectId + "";
        String where = " _id = " + id;
        Cursor projectCursor =
                getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, where, null, "name ASC");
        if (projectCursor.getCount() > 0) {
            projectCursor.moveToPosition(0);
            projectView.setText(projectCursor.getString(projectCursor.getColumnIndex("name")));
            projectIcon.setColorFilter(projectCursor.getInt(projectCursor.getColumnIndex("color")));
        }
        try {
            projectCursor.close();
        } catch (Exception e) {
        }

        labelId = cursor.getLong(cursor.getColumnIndex("label_id"));
        id = this.labelId + "";
        where = " _id = " + id;
        Cursor labelCursor =
                getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, where, null, "name ASC");
        if (labelCursor.getCount() > 0) {
            labelCursor.moveToPosition(0);
            labelView.setText(labelCursor.getString(labelCursor.getColumnIndex("name")));
            labelIcon.setColorFilter(labelCursor.getInt(labelCursor.getColumnIndex("color")));
        }
        try {
            labelCursor.close();
        } catch (Exception e) {
        }

        priorityId = cursor.getLong(cursor.getColumnIndex("priority_id"));
        id = this.priorityId + "";
        where = " _id = " + id;
        Cursor priorityCursor = getContentResolver().query(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, where, null,
                "name ASC");
        if (priorityCursor.getCount() > 0) {
            priorityCursor.moveToPosition(0);
            priorityView.setText(priorityCursor.getString(priorityCursor.getColumnIndex("name")));
            priorityIcon.setColorFilter(priorityCursor.getInt(priorityCursor.getColumnIndex("color")));
        }
        try {
            priorityCursor.close();
        } catch (Exception e) {
        }


        long date = cursor.getLong(cursor.getColumnIndex("task_date"));
        // A template date of 0 or less keeps the current due date.
        if (date > 0) {
            DateSerializer ds = new DateSerializer(date);
            dueDay = ds.getDay();
            dueMonth = ds.getMonth();
            dueYear = ds.getYear();
            dueHours = ds.getHours();
            dueMins = ds.getMinutes();
            updateDueDate();
        }

        locationName = cursor.getString(cursor.getColumnIndex("location_name"));
        if (locationName != null && locationName.trim().length() != 0) {
            locationView.setText(locationName);
        } else {
            locationView.setText(R.string.no_location);
        }
        locationLat = cursor.getString(cursor.getColumnIndex("loc_lat"));
        locationLong = cursor.getString(cursor.getColumnIndex("loc_long"));

        if (locationLat.trim().length() > 0) {
            locationIcon.setColorFilter(Utils.LOCATION_SELECTED_COLOR);
        } else {
            locationIcon.clearColorFilter();
        }

        contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
        id = contactId + "";
        where = " _id = " + id;
        Cursor contactCursor =
                getContentResolver().query(ContactOM.CONTENT_URI, CONTACT_PROJECTION, where, null, "fname ASC ");
        if (contactCursor.getCount() > 0) {
            contactCursor.moveToPosition(0);
            contactView.setText(contactCursor.getString(contactCursor.getColumnIndex("fname")));
        }
        if (contactCursor.getCount() > 0) {
            contactIcon.setColorFilter(Utils.CONTACT_SELECTED_COLOR);
        } else {
            contactIcon.clearColorFilter();
        }
        try {
            contactCursor.close();
        } catch (Exception e) {
        }

        starred = cursor.getInt(cursor.getColumnIndex("is_starred"));
        if (starred == Utils.TASK_STARRED_YES) {
            starredView.setText(R.string.yes);
            starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
        } else {
            starredView.setText(R.string.no);
            starredIcon.clearColorFilter();
        }
        amount = cursor.getDouble(cursor.getColumnIndex("amount"));
        quantity = cursor.getString(cursor.getColumnIndex("quantity"));
        cursor.close();
        updatePriceView();
        updateIcon();
    }

    /**
     * Broadcasts an app-widget update to WidgetProvider with the ids of every placed widget of
     * that provider, so they redraw from the new rows; with no widgets placed the id array is
     * empty.
     */
    void updateWidget() {
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
        ComponentName thisWidget = new ComponentName(getApplication(), WidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        sendBroadcast(intent);
    }

    /**
     * Hides the soft keyboard whenever the form leaves the foreground, including after finish.
     */
    @Override
    protected void onPause() {
        hideKeyBoard();
        super.onPause();
    }

    /**
     * Hides the keyboard through the focused view's window token; when nothing has focus, a new
     * unattached view is used so the call still has a view to ask.
     */
    public void hideKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager) getBaseContext().getSystemService(INPUT_METHOD_SERVICE);
        // check if no view has focus:
        View v = this.getCurrentFocus();
        if (v == null)
            v = new View(getBaseContext());
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
