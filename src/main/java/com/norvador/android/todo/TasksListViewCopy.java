/*
 * Shows one filtered set of tasks from the task content provider as an expandable list, with
 * top-level tasks as groups and their direct subtasks as children. onCreateView turns the
 * "item_type" and "item_id" arguments into the base WHERE clause in `where`. loadContent
 * re-queries and rebuilds the adapter after every change, including startup, resume, search,
 * completion, deletion and quick-add. Typing a search sets `searchWhere`, which replaces that
 * clause until the search is cleared. From API 14, a quick-add bar collects a title, project,
 * label, priority, star flag and due date in fields shared between its dialogs, and saveEvent
 * inserts the task. Below API 14 an inline search box is shown instead.
 */
package com.norvador.android.todo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.snackbar.Snackbar;
import com.norvador.android.todo.adapter.LabelExpandableListAdapter;
import com.norvador.android.todo.adapter.SlideMenuListItemOM;
import com.norvador.android.todo.adapter.TaskExpandableListAdapter;
import com.norvador.android.todo.adapter.TaskListItemOM;
import com.norvador.android.todo.add.AddTask;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.LabelOM;
import com.norvador.android.todo.db.PriorityOM;
import com.norvador.android.todo.db.ProjectOM;
import com.norvador.android.todo.db.TaskOM;

import java.util.ArrayList;
import java.util.List;

public class TasksListViewCopy extends Fragment {

    /**
     * Receives a fresh adapter on every loadContent call, so it never holds stale rows for long.
     */
    private ExpandableListView listView = null;
    /**
     * Assigned only on the pre-API-14 path in onCreateView and stays null on newer devices, where
     * the action-bar SearchView is used instead.
     */
    private EditText searchEditText;
    /**
     * Clear icon of the inline search box; shown only while that box holds text.
     */
    private ImageView clearSearchBox;
    Context context;

    /**
     * Set in onCreateOptionsMenu; shown and wired only from API 14, hidden below it.
     */
    private MenuItem searchItem;
    /**
     * Only assigned from API 14, where its expand, collapse, close and query listeners drive
     * `searchWhere`.
     */
    private SearchView searchView;

    /**
     * Non-null means search mode: loadContent then queries with this clause alone instead of
     * `where`. updateSearch sets it, and the search collapse and close handlers reset it to null.
     */
    String searchWhere = null;
    /**
     * Base filter for normal mode, built once in onCreateView from the fragment arguments and
     * reused by every later loadContent call.
     */
    String where = null;

    /**
     * Starts as the today view and is replaced by the parsed "item_type" argument. A missing or
     * unparsable argument leaves it at today.
     */
    int itemType = Utils.ITEM_TYPE_TODAY;

    /**
     * Set once the ad view has been added, so later onResume calls do not inflate and add another
     * ad layout.
     */
    boolean isAdLoaded = false;
    /**
     * Allows one reload after the first ad failure; it is never reset, so a fragment instance
     * retries at most once.
     */
    boolean isAdLoadFailedOnce = false;
    /**
     * Read once per instance. The API 14 checks throughout the class compare against it to pick
     * quick-add and action-bar search over the inline search box.
     */
    int currentApiVersion = Build.VERSION.SDK_INT;


    /**
     * Columns requested for every task list query. loadContent and getChildTasks look up each of
     * these names with getColumnIndex, which returns -1 for a name that is not projected, so a
     * column read there must be listed here.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "title",
            "parent_task_id",
            "task_date",
            "reminder_date",
            "amount",
            "contact_id",
            "description",
            "is_starred",
            "is_mark_deleted",
            "label_id",
            "loc_lat",
            "loc_long",
            "location_name",
            "priority_id",
            "project_id",
            "quantity",
            "quantity_units",
            "status",
            "modified_date",
            "image_one",
            "icon"
    };

    /**
     * Inflates the layout, picks which header to show by API level and builds `where`, but queries
     * nothing; the list is first filled by onViewCreated, after this returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.expandable_list_layout, container, false);

        // Context
        context = getActivity();

        // Get Arguments
        String item_type = getArguments().getString("item_type");
        // Used unparsed in the label, project and priority clauses below, so it must hold a plain
        // numeric id for those views.
        String item_id = getArguments().getString("item_id");
        getArguments().getString("item_name");

        // Set Option Menu
        setHasOptionsMenu(true);

        // Both headers are in the same layout, and exactly one of them is made visible below.
        FrameLayout searchBoxLayout = (FrameLayout) v.findViewById(R.id.searchbox_layout);
        LinearLayout quickAddLayout = (LinearLayout) v.findViewById(R.id.quick_add_layout);

        // From API 14 searching happens in the action-bar SearchView, so the inline search box is
        // hidden and the quick-add bar is shown in its place.
        if (currentApiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Search Box Layout
            searchBoxLayout.setVisibility(View.GONE);
            quickAddLayout.setVisibility(View.VISIBLE);

            quickAddLayout.setBackgroundResource(R.drawable.shadow);
            // The cast requires the quick-add bar to sit inside a LinearLayout; any other parent
            // type would throw ClassCastException here.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)quickAddLayout.getLayoutParams();
            // The value 88 goes through Utils.getDipsFromPixel with the context, and the result
            // becomes the bar's fixed height.
            params.height = Utils.getDipsFromPixel(88, context);
            quickAddLayout.setLayoutParams(params);

        }else {
            // Search Box Layout
            searchBoxLayout.setVisibility(View.VISIBLE);
            quickAddLayout.setVisibility(View.GONE);

            // These two widgets exist only in this branch, which is why the field-level references
            // stay null from API 14.
            searchEditText = (EditText) v.findViewById(R.id.search);
            clearSearchBox = (ImageView) v.findViewById(R.id.clear_search_box);

            // Only onTextChanged does work; the before and after callbacks must still be
            // implemented to satisfy the TextWatcher interface.
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every keystroke runs updateSearch, which re-queries and rebuilds the whole
                    // list on the calling thread.
                    updateSearch(searchEditText.getText().toString());

                    // Keeps the clear icon in step with the text: hidden when empty, shown
                    // otherwise.
                    if (searchEditText.getText().toString().equals("")) {
                        clearSearchBox.setVisibility(View.GONE);
                    } else {
                        clearSearchBox.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Clearing the box also ends search mode. setText("") fires onTextChanged, which
            // passes an empty string to updateSearch, sets `searchWhere` to null and reloads the
            // full list.
            clearSearchBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSearchBox.setVisibility(View.GONE);
                    searchEditText.setText("");
                }
            });

            // Disable Editor
            searchEditText.setFocusable(false);

            // OnClick, Enable Editor
            searchEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box starts unfocusable so the keyboard does not open by itself when the
                    // screen appears; the first tap makes it focusable in touch mode and asks for
                    // the soft keyboard.
                    searchEditText.setFocusableInTouchMode(true);
                    searchEditText.setFocusable(true);
                    searchEditText.requestFocus();
                    // SHOW_IMPLICIT only asks to show the keyboard, so the system may decline, for
                    // example when a hardware keyboard is present.
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }

        // List View
        listView = (ExpandableListView) v.findViewById(R.id.expandable_list);

        where = "( ( is_mark_deleted IS NULL  OR is_mark_deleted != " + Utils.IS_DELETED
                + " )  AND ( parent_task_id = 0 OR parent_task_id IS NULL OR parent_task_id = '' ) ) ";

        // The base clause built just above drops mark-deleted rows and keeps only top-level tasks,
        // treating a parent id of 0, NULL or empty string as top-level; subtasks reach the list
        // through getChildTasks. The argument, when present, is trimmed and parsed here.
        if (item_type != null) {
            try {
                // Example: " 3 " parses to 3. Any parse failure, such as a non-numeric string,
                // falls back to the today view in the catch.
                itemType = Integer.parseInt(item_type.trim());
            } catch (Exception e) {
                itemType = Utils.ITEM_TYPE_TODAY;
            }
        }

        // A DateSerializer built with no arguments serves as "now": its year, month and day give
        // the start and end of the current day below.
        DateSerializer dateSerializer = new DateSerializer();
        // Today keeps tasks whose task_date lies between 00:00 and 23:59 of the current day, both
        // bounds inclusive.
        if (itemType == Utils.ITEM_TYPE_TODAY) {
            // Today
            DateSerializer fromDate = new DateSerializer(dateSerializer.getYear(), dateSerializer.getMonth(), dateSerializer.getDay(), 0, 0);
            // The end bound is 23:59, not the next midnight, so the range stops at that minute's
            // serialized value.
            DateSerializer toDate = new DateSerializer(dateSerializer.getYear(), dateSerializer.getMonth(), dateSerializer.getDay(), 23, 59);
            where = where + " AND task_date >= " + fromDate.getSerializedDate() + " AND task_date <= " + toDate.getSerializedDate();

        } else if (itemType == Utils.ITEM_TYPE_TOMORROW) {
            // Tomorrow
            DateSerializer fromDate = new DateSerializer(dateSerializer.getYear(), dateSerializer.getMonth(), dateSerializer.getDay(), 0, 0);
            // Both bounds move forward by 1*24*60*60*1000 = 86,400,000, one day's worth of
            // milliseconds, turning the today window into the next day's window.
            DateSerializer toDate = new DateSerializer(dateSerializer.getYear(), dateSerializer.getMonth(), dateSerializer.getDay(), 23, 59);
            where = where + " AND task_date >= " + (fromDate.getSerializedDate() + (1 * 24 * 60 * 60 * 1000)) + " AND task_date <= " + (toDate.getSerializedDate() + (1 * 24 * 60 * 60 * 1000));

        } else if (itemType == Utils.ITEM_TYPE_NEXT_7_DAYS) {
            // From today through the next seven days
            DateSerializer fromDate = new DateSerializer(dateSerializer.getYear(), dateSerializer.getMonth(), dateSerializer.getDay(), 0, 0);
            // The start stays at today 00:00 and the end moves to today 23:59 plus 7*24*60*60*1000
            // = 604,800,000, so today and the seven days after it are included. The product is int
            // arithmetic: 604,800,000 fits, but 25 days (2,160,000,000) would exceed
            // Integer.MAX_VALUE (2,147,483,647).
            DateSerializer toDate = new DateSerializer(dateSerializer.getYear(), dateSerializer.getMonth(), dateSerializer.getDay(), 23, 59);
            where = where + " AND task_date >= " + fromDate.getSerializedDate() + " AND task_date <= " + (toDate.getSerializedDate() + (7 * 24 * 60 * 60 * 1000));

        } else if (itemType == Utils.ITEM_TYPE_COMPLETED_TASK) {
            where = where + " AND status = " + Utils.TASK_STATE_COMPLETED;

        } else if (itemType == Utils.ITEM_TYPE_INCOMPLETE_TASK) {
            where = where + " AND status = " + Utils.TASK_STATE_UNDER_PROGRESS;

        } else if (itemType == Utils.ITEM_TYPE_NOT_STARTED_TASK) {
            where = where + " AND status = " + Utils.TASK_STATE_NOT_STARTED;

        } else if (itemType == Utils.ITEM_TYPE_OVERDUE) {
            // Overdue: dated before today and not completed
            DateSerializer fromDate = new DateSerializer(dateSerializer.getYear(), dateSerializer.getMonth(), dateSerializer.getDay(), 0, 0);
            where = where + " AND ( task_date IS NOT NULL  AND task_date > 0  AND task_date < " + (fromDate.getSerializedDate()) + " AND status != " + Utils.TASK_STATE_COMPLETED + " ) ";

        } else if (itemType == Utils.ITEM_TYPE_NO_DATES) {
            where = where + " AND ( task_date IS NULL  OR task_date = 0 ) ";

        } else if (itemType == Utils.ITEM_TYPE_STARRED) {
            where = where + " AND is_starred = " + Utils.TASK_STARRED_YES;

        } else if (itemType == Utils.ITEM_TYPE_LABEL) {
            // In this case I have used item id not item type
            where = where + " AND label_id = " + item_id;

        } else if (itemType == Utils.ITEM_TYPE_PROJECT) {
            // In this case I have used item id not item type
            where = where + " AND project_id = " + item_id;

        } else if (itemType == Utils.ITEM_TYPE_PRIORITY) {
            // In this case I have used item id not item type
            where = where + " AND priority_id = " + item_id;

        } else if (itemType == Utils.ITEM_TYPE_NO_LABEL_ASSIGNED) {
            where = where + " AND label_id = 0";

        } else if (itemType == Utils.ITEM_TYPE_NO_PROJECT_ASSIGNED) {
            where = where + " AND project_id = 0";

        } else if (itemType == Utils.ITEM_TYPE_NO_PRIORITY_ASSIGNED) {
            where = where + " AND priority_id = 0";
        }

        // An itemType that matches none of the branches leaves only the base clause, so every live
        // top-level task is shown.
        return v;
    }


    /**
     * Runs after onCreateView, so `where` and `itemType` are ready. It warns when the completed
     * view meets the hide-completed preference, wires the quick-add bar and loads the list.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Refreshes `context` and casts the host to FragmentActivity for the preference lookup.
        FragmentActivity activity = (FragmentActivity) (context = getActivity());
        // With hide-completed on, loadContent adds "status != completed" to a clause that already
        // requires "status = completed", so the list comes back empty; the snackbar tells the user
        // why.
        if (itemType == Utils.ITEM_TYPE_COMPLETED_TASK && Preferences.getIsHideCompleted(activity)) {
            // getView() here is the same view passed in as `view`; the action is given a null
            // listener, so it does nothing when tapped.
            Snackbar snackbar = Snackbar.make(getView(), R.string.completed_tasks_hidden, Snackbar.LENGTH_LONG).setAction("Action", null);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
            snackbar.show();
        }

        // Wires the quick-add widgets only on API 14+, matching the visibility chosen in
        // onCreateView. Below that, the quick-add fields stay null.
        if (currentApiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            updateQuickAddView();
        }

        // First population of the list. onResume calls loadContent again right afterwards, so the
        // list is queried twice on first display.
        loadContent();
    }

    /**
     * Rebuilds the list from scratch. It queries the top-level rows, then runs one extra query per
     * row for its subtasks, copies each row into a TaskListItemOM and installs a new adapter. All
     * of this happens on the calling thread.
     */
    void loadContent() {

        Cursor cursor = null;
        // Normal mode, meaning no search is active: the category filter from `where` applies,
        // optionally narrowed by the hide-completed preference.
        if (searchWhere == null) {

            String q = where;
            // With hide-completed on, the clause is wrapped. Example: "(X)" becomes " ( (X) AND
            // status != <completed> ) ". An empty clause is replaced by the status test alone.
            if (Preferences.getIsHideCompleted(context)) {
                if (where == null || where.length() == 0) {
                    q = "status != " + Utils.TASK_STATE_COMPLETED;
                }
                else {
                    q = " ( " + where + " AND status != " + Utils.TASK_STATE_COMPLETED + " ) ";
                }
            }

            // The sort order string comes straight from Preferences and is passed to the provider
            // as the ORDER BY part.
            cursor = context.getContentResolver().query(TaskOM.CONTENT_URI, PROJECTION, q, null, Preferences.getSortBy(context));

        } else {
            // Search mode uses `searchWhere` alone. The category filter, the top-level restriction
            // and the hide-completed preference all drop out, so a matching subtask appears as its
            // own row.
            cursor = context.getContentResolver().query(TaskOM.CONTENT_URI, PROJECTION, searchWhere, null, Preferences.getSortBy(context));
        }

        List<TaskListItemOM> taskList = new ArrayList<>();

        // Walks the cursor by absolute position from 0 to getCount() - 1; the cursor is empty
        // rather than short when nothing matches, so the loop then runs zero times.
        for (int i = 0; i < cursor.getCount(); i++) {

            cursor.moveToPosition(i);

            TaskListItemOM taskListItemOM = new TaskListItemOM();
            // Each column index is looked up by name on every row, which keeps the copy
            // independent of the column order in PROJECTION.
            taskListItemOM.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
            taskListItemOM.setAmountPerUnit(cursor.getDouble(cursor.getColumnIndex("amount")));
            taskListItemOM.setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
            taskListItemOM.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            taskListItemOM.setDueDate(cursor.getLong(cursor.getColumnIndex("task_date")));
            taskListItemOM.setLabelId(cursor.getLong(cursor.getColumnIndex("label_id")));

            taskListItemOM.setLocationLat(cursor.getString(cursor.getColumnIndex("loc_lat")));
            taskListItemOM.setLocationLong(cursor.getString(cursor.getColumnIndex("loc_long")));
            taskListItemOM.setLocationName(cursor.getString(cursor.getColumnIndex("location_name")));

            taskListItemOM.setParentId(cursor.getLong(cursor.getColumnIndex("parent_task_id")));
            taskListItemOM.setPriorityId(cursor.getLong(cursor.getColumnIndex("priority_id")));
            taskListItemOM.setProjectId(cursor.getLong(cursor.getColumnIndex("project_id")));
            taskListItemOM.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
            taskListItemOM.setQuantityUnits(cursor.getString(cursor.getColumnIndex("quantity_units")));
            taskListItemOM.setReminder(cursor.getLong(cursor.getColumnIndex("reminder_date")));
            taskListItemOM.setStarred(cursor.getInt(cursor.getColumnIndex("is_starred")));
            taskListItemOM.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            taskListItemOM.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            taskListItemOM.setIcon(cursor.getString(cursor.getColumnIndex("icon")));

            // Subtasks are attached only in normal mode, so search results form a flat list of
            // groups with no children.
            if (searchWhere == null) {
                ArrayList<TaskListItemOM> childTasks = getChildTasks(cursor.getLong(cursor.getColumnIndex("_id")));
                // Child items are set only when at least one subtask exists, so a task without
                // subtasks keeps the item's default child list.
                if (childTasks.size() > 0) {
                    taskListItemOM.setChildItems(childTasks);
                }
            }

            taskList.add(taskListItemOM);
        }
        // Closing is wrapped so that a failure while closing cannot stop the adapter from being
        // set; the exception is ignored.
        try {
            cursor.close();
            cursor = null;
        } catch(Exception e) {
        }

        // Set List Adapter
        TaskExpandableListAdapter adapter = new TaskExpandableListAdapter(context, taskList);
        // Installing a new adapter drops the previous expansion state, which is why the expand
        // loop at the end of this method runs on every reload.
        listView.setAdapter(adapter);
        listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // The list gets a one-pixel divider in the list_divider colour.
        ColorDrawable mColorDrawable = new ColorDrawable(getResources().getColor(R.color.list_divider));
        listView.setDivider(mColorDrawable);
        listView.setDividerHeight(1);

        // Child List item click event listion
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            // Each row view's tag must hold its TaskListItemOM for this cast to succeed; subtasks
            // open the same options dialog as parents.
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                TaskListItemOM slideMenuListItemOM = (TaskListItemOM) v.getTag();

                showOptions(slideMenuListItemOM);

                // Returning true marks the click as handled.
                return true;
            }
        });


        // Groups item click event listion
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Also reads the task from the row view's tag.
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                TaskListItemOM slideMenuListItemOM = (TaskListItemOM) v.getTag();

                showOptions(slideMenuListItemOM);

                // Returning true stops the default behaviour, so tapping a parent opens its
                // options instead of toggling its subtasks; groups are opened only by the expand
                // loop below.
                return true;
            }
        });

        // All groups expand default
        if (Preferences.getIsShowSubTask(context)) {
            // When the show-subtasks preference is on, every group is expanded. Example: with 4
            // groups, positions 0 to 3 are expanded.
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }

    }


    /**
     * Fetches only the direct, non-deleted children of one task; grandchildren are not loaded.
     * Neither the category filter nor the hide-completed preference applies, so a shown parent
     * lists all its live children. The local `where` shadows the field.
     */
    ArrayList<TaskListItemOM> getChildTasks(long parentId) {

        ArrayList<TaskListItemOM> list = new ArrayList<TaskListItemOM>();

        String where = " ( is_mark_deleted IS NULL  OR is_mark_deleted != " + Utils.IS_DELETED
                + " )  AND parent_task_id = " + parentId;

        // Uses the same projection and sort order as the parent query, so children sort the same
        // way as top-level rows.
        Cursor cursor = context.getContentResolver().query(TaskOM.CONTENT_URI, PROJECTION, where, null, Preferences.getSortBy(context));

        // Copies the same columns as loadContent but never looks for deeper children.
        for (int i = 0; i < cursor.getCount(); i++) {

            cursor.moveToPosition(i);

            TaskListItemOM itemOM = new TaskListItemOM();
            itemOM.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
            itemOM.setAmountPerUnit(cursor.getDouble(cursor.getColumnIndex("amount")));
            itemOM.setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
            itemOM.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            itemOM.setDueDate(cursor.getLong(cursor.getColumnIndex("task_date")));
            itemOM.setLabelId(cursor.getLong(cursor.getColumnIndex("label_id")));

            itemOM.setLocationLat(cursor.getString(cursor.getColumnIndex("loc_lat")));
            itemOM.setLocationLong(cursor.getString(cursor.getColumnIndex("loc_long")));
            itemOM.setLocationName(cursor.getString(cursor.getColumnIndex("location_name")));

            itemOM.setParentId(cursor.getLong(cursor.getColumnIndex("parent_task_id")));
            itemOM.setPriorityId(cursor.getLong(cursor.getColumnIndex("priority_id")));
            itemOM.setProjectId(cursor.getLong(cursor.getColumnIndex("project_id")));
            itemOM.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
            itemOM.setQuantityUnits(cursor.getString(cursor.getColumnIndex("quantity_units")));
            itemOM.setReminder(cursor.getLong(cursor.getColumnIndex("reminder_date")));
            itemOM.setStarred(cursor.getInt(cursor.getColumnIndex("is_starred")));
            itemOM.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            itemOM.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            itemOM.setIcon(cursor.getString(cursor.getColumnIndex("icon")));

            list.add(itemOM);
        }

        // Failures while closing are ignored, as in loadContent.
        try {
            cursor.close();
            cursor = null;
        } catch(Exception e) {
        }

        // An empty list means no children; the caller then leaves the item's child list unset.
        return list;
    }


    /**
     * Sets up the ad area once per instance unless the user has upgraded, then reloads the list so
     * edits made in other screens, such as AddTask, show up on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The whole ad block is inside one catch-all, so any failure in it is skipped silently and
        // the list reload below still runs.
        try {
            // Requires a view with the ad_layout id, of type RelativeLayout, in the fragment's
            // layout.
            RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.ad_layout);

            // Upgraded users get no ad area at all; this check runs on every resume, so an upgrade
            // made elsewhere hides the area on return.
            if (Preferences.getIsUpgraded(context)) {
                // Hide Ad view
                layout.setVisibility(View.GONE);
            }
            else if (isAdLoaded == false) {
                // Load AD
                MobileAds.initialize(context, new OnInitializationCompleteListener() {
                    // Nothing waits for initialization to finish; the ad request below is sent
                    // straight after the initialize call.
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

                // Log output only; nothing reads it.
                Log.i("Tag", "____________________");
                Log.i("Tag", "Loading Ad..........");
                layout.setVisibility(View.VISIBLE);
                // Inflated with no parent and then added by hand to the ad container.
                LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View adLayoutView = inflater.inflate(R.layout.ad_layout, null);
                layout.addView(adLayoutView);

                // Add Ad View
                final AdView mAdView = (AdView) adLayoutView.findViewById(R.id.adView);

                // The ad stays hidden until a load succeeds, so a failed request leaves no empty
                // space.
                mAdView.setVisibility(View.GONE);

                // The listener keeps `mAdView`, which is why the local variable is final.
                mAdView.setAdListener(new AdListener(){

                    @Override
                    public void onAdLoaded() {
                        // Shown only once an ad has actually loaded.
                        mAdView.setVisibility(View.VISIBLE);
                    }

                    // Trace: on the first failure the flag is false, so one new request is sent,
                    // then the flag becomes true. If that request fails too, the flag is already
                    // true and no further request is sent.
                    public void onAdFailedToLoad(int errorCode) {

                        // Retry once
                        if (isAdLoadFailedOnce == false) {
                            mAdView.loadAd(new AdRequest.Builder().build());
                        }
                        // Set after the retry decision so that exactly one retry is allowed.
                        isAdLoadFailedOnce = true;

                        // Hidden again after each failure.
                        mAdView.setVisibility(View.GONE);
                    }
                });
                // First ad request; the result arrives later through the listener above.
                mAdView.loadAd(new AdRequest.Builder().build());

                // Set as soon as the request is sent, not when it succeeds, so later resumes
                // neither repeat the request nor add a second layout.
                isAdLoaded = true;
            }

        } catch (Exception e) {}

        // Runs whether or not the ad block threw.
        loadContent();

        // Re-applies the visible-field preference so quick-add icons match any change made while
        // the fragment was in the background. It relies on updateQuickAddView, called from
        // onViewCreated, having already looked the icons up.
        if (currentApiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            checkAndHideQuickAddViewItems();
        }

    }

    /**
     * Builds a per-task action list whose positions depend on status: completed tasks get [edit,
     * delete] and all others get [mark completed, edit, delete]. The click handler decodes
     * positions with the same status test, so both places must change together.
     */
    void showOptions(final TaskListItemOM slideMenuListItemOM) {

        // Replaced in both branches below; never shown as null.
        CharSequence[] items = null;

        // The status decides the menu layout. Example: for a completed task, position 0 means
        // edit; for any other task, position 0 means mark completed.
        int status = slideMenuListItemOM.getStatus();
        if (status == Utils.TASK_STATE_COMPLETED) {
            items = new CharSequence[]{
                    getResources().getString(R.string.menu_edit),
                    getResources().getString(R.string.menu_delete),
            };
        } else {
            items = new CharSequence[]{
                    getResources().getString(R.string.mark_completed),
                    getResources().getString(R.string.menu_edit),
                    getResources().getString(R.string.menu_delete)
            };
        }

        // The dialog title is the task title; positions in `items` are what the click handler
        // receives.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(slideMenuListItemOM.getTitle());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // The status is read again from the same item object that chose the labels, which
                // keeps the position mapping consistent.
                if (slideMenuListItemOM.getStatus() == Utils.TASK_STATE_COMPLETED) {
                    if (item == 0) {
                        Intent intent = new Intent(context, AddTask.class);
                        // AddTask receives the id as a String extra named "_id", built by
                        // appending it to an empty string.
                        intent.putExtra("_id", slideMenuListItemOM.getItemId() + "");
                        startActivity(intent);

                    } else if (item == 1) {
                        // Delete may open a second prompt if the task has subtasks; see
                        // deleteTask.
                        deleteTask(slideMenuListItemOM.getItemId());
                    }
                } else {
                    if (item == 0) {
                        // Only shown for tasks that are not yet completed.
                        markTaskAsCompleted(slideMenuListItemOM.getItemId());

                    } else if (item == 1) {
                        // Same edit hand-off as the completed branch, one position later.
                        Intent intent = new Intent(context, AddTask.class);
                        intent.putExtra("_id", slideMenuListItemOM.getItemId() + "");
                        startActivity(intent);

                    } else if (item == 2) {
                        // Position 2 exists only in the three-item menu.
                        deleteTask(slideMenuListItemOM.getItemId());
                    }
                }
            }
        });
        // Shows the dialog; nothing changes until an item is chosen.
        builder.show();
    }


    /**
     * Sets the task and its direct subtasks to completed with two provider updates, then refreshes
     * the list and the widget. Deeper descendants are not touched.
     */
    private void markTaskAsCompleted(final long id) {

        ContentValues values = new ContentValues();
        // Completion only rewrites the status column; the other columns keep their values.
        values.put("status", Utils.TASK_STATE_COMPLETED);

        // The single task is addressed by appending its id to the content URI.
        Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, id);
        context.getContentResolver().update(uri, values, null, null);


        // Mark sub-tasks as completed
        values = new ContentValues();
        // A new ContentValues with the same single status value is used for the bulk update of
        // children.
        values.put("status", Utils.TASK_STATE_COMPLETED);

        // Matches every row whose parent is this task, including mark-deleted children.
        String where = "parent_task_id = " + id;
        context.getContentResolver().update(TaskOM.CONTENT_URI, values, where, null);

        // LoadContent here

        loadContent();

        // Update Widget
        updateWidget();
    }

    /**
     * Deletes the task. The children are queried first, so the right
     * prompt can be chosen.
     */
    void deleteTask(final long Id) {

        // Check Here child Id
        String where = "parent_task_id = " + Id + " AND ( is_mark_deleted IS NULL OR is_mark_deleted != " + Utils.IS_DELETED + " )";

        // This local array shadows the class PROJECTION; only "_id" is read from it.
        String[] PROJECTION = new String[]{
                "_id",
                "title",
                "_id",
        };

        // A null sort order leaves row order to the provider; order does not matter here because
        // the ids are only collected.
        Cursor cursor = context.getContentResolver().query(TaskOM.CONTENT_URI, PROJECTION, where, null, null);

        // Captured once and reused for both the loop and the branch below, after the cursor is
        // closed.
        final int count = cursor.getCount();

        final ArrayList<Long> childIdList = new ArrayList<Long>();

        // Collects the ids of live children so the prompt can later delete them one by one.
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            childIdList.add(cursor.getLong(cursor.getColumnIndex("_id")));
        }
        // Closed before any dialog is shown, since only the id list is needed afterwards.
        try {
            cursor.close();
            cursor = null;
        } catch(Exception e) {
        }

        // With live children, the decision is handed to the prompt and nothing is deleted yet.
        // Otherwise the task row is deleted at once and the list reloaded.
        if (count > 0) {
            showChildDeletePrompt(Id, childIdList);

        } else {
            final Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
            // Removes the row through the provider's delete, with no extra selection.
            context.getContentResolver().delete(uri, null, null);

            // LoadContent here

            loadContent();
        }
    }


    /**
     * Asks whether to keep or delete the subtasks. Position 0 detaches the children, then deletes
     * the parent. Position 1 deletes each collected child id, then the parent. Both paths reload
     * the list; dismissing the dialog changes nothing.
     */
    void showChildDeletePrompt(final long Id, final ArrayList<Long> childIdList) {

        // Position 0 keeps children and position 1 deletes them; the click handler relies on this
        // order.
        final CharSequence[] items = {
                getResources().getString(R.string.delete_only_parent),
                getResources().getString(R.string.delete_child_also)
        };

        // No title is set; the two item labels carry the question.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // Children are re-parented to "0", which the base clause treats as top-level, so
                // they reappear as ordinary tasks after the reload. This update matches every
                // child row, including mark-deleted ones that were not in childIdList.
                if (item == 0) {
                    ContentValues values = new ContentValues();
                    values.put("parent_task_id", "0");
                    String where = "parent_task_id = " + Id;
                    // Children are detached before the parent is deleted, so none is left pointing
                    // at the removed id.
                    context.getContentResolver().update(TaskOM.CONTENT_URI, values, where, null);

                    final Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
                    context.getContentResolver().delete(uri, null, null);

                    // LoadContent here

                    loadContent();
                }
                else if (item == 1) {

                    // Only the ids gathered in deleteTask are deleted; children of those children
                    // are not collected.
                    for (int i = 0; i < childIdList.size(); i++) {

                        final Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, childIdList.get(i));
                        context.getContentResolver().delete(uri, null, null);
                    }

                    // The parent goes last, after its listed children.
                    final Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
                    context.getContentResolver().delete(uri, null, null);

                    // LoadContent here

                    loadContent();
                }

                // Update Widget
                updateWidget();

            }
        });
        // The widget update inside the handler runs for either choice.
        builder.show();
    }


    /**
     * Replaces the whole options menu with menu_main. From API 14 it restyles and wires the
     * action-bar SearchView; below that it hides the search item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first removes items another menu contributor may have added, so only this
        // fragment's menu remains.
        menu.clear();

        inflater.inflate(R.menu.menu_main, menu);

        // menu_main must contain an item with the menu_search id, since it is used on both
        // branches.
        searchItem = menu.findItem(R.id.menu_search);

        // setOnActionExpandListener for Search
        if (currentApiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            // Enabled and shown explicitly because the pre-API-14 branch hides the same item.
            searchItem.setEnabled(true);
            searchItem.setVisible(true);

            // The item's action view must be an android.widget.SearchView for this cast to
            // succeed.
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            // Platform-internal SearchView children are found by name through getIdentifier. It
            // returns 0 when a name does not exist, and findViewById then yields null, so each
            // lookup here depends on the platform keeping these ids.
            Resources resources = searchView.getContext().getResources();

            int searchImgId = resources.getIdentifier("android:id/search_close_btn", null, null);
            ImageView v = (ImageView) searchView.findViewById(searchImgId);
            // Swaps the close button image for the app's own icon.
            v.setImageResource(R.drawable.ic_action_close);


            resources = searchView.getContext().getResources();
            int searchSrcTextId = resources.getIdentifier("android:id/search_src_text", null, null);
            // This local shadows the field of the same name; the collapse listener below captures
            // this one.
            final EditText searchEditText = (EditText) searchView.findViewById(searchSrcTextId);
            // Removes the platform underline or background from the query text.
            searchEditText.setBackgroundColor(Color.TRANSPARENT);


            resources = searchView.getContext().getResources();
            int searchPlateId = resources.getIdentifier("android:id/search_plate", null, null);
            // This view is only used further down to get a Resources object.
            View searchPlateView = (View) searchView.findViewById(searchPlateId);

            resources = searchView.getContext().getResources();
            searchImgId = resources.getIdentifier("android:id/search_mag_icon", null, null);
            v = (ImageView) searchView.findViewById(searchImgId);
            v.setImageResource(R.drawable.ic_action_search);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            // Zero-by-zero LinearLayout params give the magnifier icon no space; this needs its
            // parent to be a LinearLayout.
            v.setLayoutParams(params);

            resources = searchPlateView.getContext().getResources();
            searchImgId = resources.getIdentifier("android:id/search_voice_btn", null, null);
            v = (ImageView) searchView.findViewById(searchImgId);
            // The voice button gets the app's mic icon on a transparent background.
            v.setImageResource(R.drawable.ic_action_mic);
            v.setBackgroundColor(Color.TRANSPARENT);


            // Collapse  EXPAND
            MenuItemCompat.setOnActionExpandListener(searchItem,
                    (new MenuItemCompat.OnActionExpandListener() {
                        // On expand, focus moves to the search field and the keyboard is toggled.
                        // toggleSoftInput shows the keyboard when it is hidden.
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {

                            Log.i("Tag", "Expanded");
                            searchView.requestFocus();
                            item.getActionView().requestFocus();

                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                            // Returning true allows the expansion.
                            return true; // Expand view
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // Collapse ends search mode. If text remains, clearing it fires
                            // onQueryTextChange with "", which reloads the full list through
                            // updateSearch; with empty text no reload happens here.
                            Log.i("Tag", "Collapse");
                            searchWhere = null;

                            if (searchEditText.getText().length() > 0) {
                                searchEditText.setText("");
                            }

                            // Hides the keyboard after the action view closes.
                            hideKeyboard();

                            return true;
                        }
                    }));


            // Not iconified, so the query field is shown open as soon as the action view expands.
            searchView.setIconifiedByDefault(false);

            searchView.setIconified(false);

            // Submit and every text change both call updateSearch, so the list follows each
            // keystroke and a submit re-runs the current query.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String newText) {

                    updateSearch(newText);

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    updateSearch(newText);

                    return true;
                }
            });

            // The hint is the search string plus "...".
            searchView.setQueryHint(getResources().getString(R.string.search) + "...");


            // Clears `searchWhere` without reloading; returning false lets the SearchView go on
            // with its own close handling.
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    searchWhere = null;
                    return false;
                }
            });


        } else {
            // Hide Search
            searchItem.setEnabled(false);
            // Below API 14 the search item is disabled and hidden; searching uses the inline box
            // from onCreateView instead.
            searchItem.setVisible(false);
        }
    }


    /**
     * Each listed menu id opens its own activity and reports the event as handled; any other id
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_recurrent:
                startActivity(new Intent(context, RecursiveList.class));
                return true;

            case R.id.contacts_list:
                startActivity(new Intent(context, ContactsList.class));
                return true;

            case R.id.action_templates:
                startActivity(new Intent(context, TemplatesList.class));
                return true;

            case R.id.action_calendar_view:
                startActivity(new Intent(context, CalendarStyle.class));
                return true;
            case R.id.action_list_view:
                startActivity(new Intent(context, ListStyle.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(context, Preferences.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Example: "Bob's" becomes "Bob''s", and the clause tests title LIKE '%Bob''s%' OR description
     * LIKE '%Bob''s%' on rows that are not mark-deleted. Only quotes are doubled, so % and _ typed
     * by the user still act as LIKE wildcards. Every call reloads the list right away.
     */
    void updateSearch(String val) {
        // Escape quotes so the search text can't break or alter the SQL
        String escaped = val == null ? null : val.replace("'", "''");

        // The pattern matches the text anywhere in the title or the description. Empty text
        // ends search mode.
        if (escaped == null || escaped.length() == 0)
            searchWhere = null;
        else
            searchWhere = "( ( is_mark_deleted IS NULL  OR is_mark_deleted != " + Utils.IS_DELETED
                    + " )  AND ( title LIKE '%" + escaped + "%' OR description LIKE '%" + escaped + "%' ) ) ";


        // LoadContent here

        loadContent();
    }


    /**
     * Uses the focused view's window token. When nothing has focus it uses a new unattached View
     * instead, whose window token is null.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getActivity().getCurrentFocus();
        if (v == null) {
            v = new View(getActivity());
        }
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * Forwards the widget refresh only when the fragment is attached to a Home activity; when
     * detached or hosted elsewhere it does nothing.
     */
    void updateWidget() {

        if (getActivity() == null) {
            return;
        }
        else if (getActivity() instanceof Home) {
            ((Home)getActivity()).updateWidget();
        }
    }


    // Quick Add View

    EditText title;

    /**
     * Quick-add widgets, looked up in updateQuickAddView; they stay null below API 14, where the
     * bar is never wired.
     */
    ImageView micIcon;
    ImageView projectIcon;
    ImageView labelIcon;
    ImageView priorityIcon;
    ImageView starredIcon;
    ImageView dueDate;
    ImageView saveIcon;

    /**
     * Declared but never assigned in this class; the methods use getResources() instead.
     */
    Resources resources;

    /**
     * Request code of the speech activity. The same value 1 is also passed as EXTRA_MAX_RESULTS
     * when that activity is launched.
     */
    int SPEECH_TEXT_REQUEST_CODE = 1;

    // Selected Ids
    long projectId = 0;
    /**
     * A value of 0 means nothing is selected, which is what the insert stores and what the "no
     * label/project/priority" list filters match.
     */
    long labelId = 0;
    long priorityId = 0;

    /**
     * Holds the star value that saveEvent stores; it starts at 0, and the star icon switches it
     * between TASK_STARRED_YES and TASK_STARRED_NO.
     */
    int starred = 0;

    /**
     * Due date and time being composed. dueYear of 0 means no due date, and the month follows
     * DatePicker's 0-based monthOfYear.
     */
    int dueHours = 0;
    int dueMins = 0;
    int dueDay = 0;
    int dueMonth = 0;
    int dueYear = 0;


    /**
     * Looks up the quick-add widgets and attaches their click handlers, resets the form, applies
     * field visibility and makes the title tap-to-edit. It must run before any method that touches
     * these fields, which onViewCreated guarantees by calling it before onResume.
     */
    void updateQuickAddView() {

        LinearLayout quickAddView = (LinearLayout)getView().findViewById(R.id.quick_add_layout);

        // Find View By Id
        title = (EditText) quickAddView.findViewById(R.id.task_title);

        micIcon = (ImageView) quickAddView.findViewById(R.id.mic_icon);
        projectIcon = (ImageView) quickAddView.findViewById(R.id.project_icon);
        labelIcon = (ImageView) quickAddView.findViewById(R.id.label_icon);
        priorityIcon = (ImageView) quickAddView.findViewById(R.id.priority_icon);
        dueDate = (ImageView) quickAddView.findViewById(R.id.due_date);
        starredIcon = (ImageView) quickAddView.findViewById(R.id.starred_icon);

        saveIcon = (ImageView) quickAddView.findViewById(R.id.save_icon);
        // The save icon is tinted with NO_DETAILS_COLOR.
        saveIcon.setColorFilter(Utils.NO_DETAILS_COLOR);

        // Handle Click
        micIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say Task Name");
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // The speech request also passes SPEECH_TEXT_REQUEST_CODE, which is 1, as the
                // maximum result count.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, SPEECH_TEXT_REQUEST_CODE);

                try {
                    // Devices with no speech recognizer throw ActivityNotFoundException here,
                    // which is caught to show a "Not Supported" snackbar.
                    startActivityForResult(intent, SPEECH_TEXT_REQUEST_CODE);
                } catch (ActivityNotFoundException a) {
                    // The snackbar is anchored to the star icon only so it can find a parent view.
                    Snackbar snackbar = Snackbar.make(starredIcon, "Not Supported", Snackbar.LENGTH_LONG).setAction("Action", null);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                    snackbar.show();
                }
            }
        });

        // Opens the project picker, which sets `projectId` and tints this icon.
        projectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProjectsList();
            }
        });

        // Opens the label picker, which sets `labelId`.
        labelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLabelsList();
            }
        });

        // Opens the priority picker, which sets `priorityId`.
        priorityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrioritiesList();
            }
        });

        // Opens the date and time dialog, which fills the due fields.
        dueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDueDateDialog();
            }
        });

        starredIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the star. Example: when `starred` equals TASK_STARRED_YES, a tap sets
                // TASK_STARRED_NO and removes the tint; any other value, including the initial 0,
                // becomes YES and tinted.
                if (starred == Utils.TASK_STARRED_YES) {
                    starred = Utils.TASK_STARRED_NO;
                    starredIcon.clearColorFilter();
                }
                else {
                    starred = Utils.TASK_STARRED_YES;
                    starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
                }
            }
        });

        // The boolean returned by saveEvent is not used; an empty title shows its own snackbar.
        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save TO DB

                saveEvent();
            }
        });

        // Starts from an empty form with every selection cleared.
        clearQuickView();

        // Hides icons whose fields the user has turned off in the preferences.
        checkAndHideQuickAddViewItems();

        // Disable Editor
        title.setFocusable(false);

        // OnClick, Enable Editor
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same tap-to-edit pattern as the inline search box: focus is off until the first
                // tap, so the keyboard does not open on arrival.
                title.setFocusableInTouchMode(true);
                title.setFocusable(true);
                title.requestFocus();

                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(title, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Shows non-deleted projects as a two-level tree sorted by name. Tapping a parent or a child
     * stores its id in `projectId` and tints the icon with its colour. The none button clears the
     * selection and cancel closes the dialog without changes.
     */
    void showProjectsList() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View expandableListView = inflater.inflate(R.layout.dialog_expandable_list_layout,
                (ViewGroup) getView().findViewById(R.id.list_layout));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(expandableListView);

        // The dialog is created before the listeners are set so each of them can dismiss it.
        final Dialog dialog = builder.create();

        ExpandableListView listView = (ExpandableListView) expandableListView.findViewById(R.id.expandable_list);

        // Top-level projects only; a parent id of 0, NULL or empty string counts as top-level, and
        // children come from getChildProjects.
        String where = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED
                + " )  AND ( parent_project_id = 0 OR parent_project_id IS NULL OR parent_project_id = '' ) ";

        // ProjectsList.PROJECTION must include "name", "color" and "_id", since each is looked up
        // by name below.
        Cursor cursor = context.getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, where, null, "name ASC");

        List<SlideMenuListItemOM> parentList = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {

            cursor.moveToPosition(i);

            SlideMenuListItemOM slideMenuListItemOM = new SlideMenuListItemOM();
            slideMenuListItemOM.setName(cursor.getString(cursor.getColumnIndex("name")));
            slideMenuListItemOM.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_PROJECT);
            slideMenuListItemOM.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));

            // Runs one extra query per top-level project; only direct children are loaded.
            ArrayList<SlideMenuListItemOM> childProjects = getChildProjects(cursor.getLong(cursor.getColumnIndex("_id")));
            if (childProjects.size() > 0) {
                slideMenuListItemOM.setChildItems(childProjects);
            }

            parentList.add(slideMenuListItemOM);
        }

        try {
            cursor.close();
            cursor = null;
        } catch(Exception e) {

        }

        // Set Adapter
        LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(context, parentList, listView, R.drawable.project, R.drawable.project, R.layout.label_list_item, R.layout.label_list_item);
        // The adapter gets the project icon and label_list_item layout for both groups and
        // children.
        listView.setAdapter(adapter);
        listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        ColorDrawable mColorDrawable = new ColorDrawable(getResources().getColor(R.color.list_divider));
        listView.setDivider(mColorDrawable);
        listView.setDividerHeight(1);

        // Child List item click event listion
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // Reads the project from the row view's tag, as the task list does.
                final SlideMenuListItemOM itemOM = (SlideMenuListItemOM) v.getTag();
                projectId = itemOM.getItemId();

                // Set Color
                projectIcon.setColorFilter(itemOM.getColor());

                dialog.dismiss();
                // Returning true closes the dialog without letting the list treat the tap any
                // further.
                return true;
            }
        });


        // Groups item click event listion
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Parent projects are also selectable, since this handler stores their id the same
                // way.
                final SlideMenuListItemOM itemOM = (SlideMenuListItemOM)v.getTag();
                projectId = itemOM.getItemId();

                // Set Color
                projectIcon.setColorFilter(itemOM.getColor());

                dialog.dismiss();
                // Returning true also stops the tap from toggling the group, so children show only
                // when the expand loop below opens them.
                return true;
            }
        });

        // All groups expand default
        if (Preferences.getIsShowSubTask(context)) {
            // Reuses the show-subtasks preference to decide whether project groups start expanded.
            for(int i = 0; i < adapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }

        // Buttons
        Button noneButton = (Button) expandableListView.findViewById(R.id.yes_button);
        // The layout's yes button is relabelled as "no project" and the no button as cancel.
        Button cancelButton = (Button) expandableListView.findViewById(R.id.no_button);

        // Texts
        noneButton.setText(R.string.no_project);
        cancelButton.setText(R.string.cancel);

        // Clear the selected project
        noneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resets to 0, the same value clearQuickView uses for "no project".
                projectId = 0;
                projectIcon.clearColorFilter();

                dialog.dismiss();
            }
        });

        // Close without changes
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaves `projectId` and the icon tint as they were.
                dialog.dismiss();
            }
        });

        // Shows the dialog.
        dialog.show();
    }


    /**
     * Direct, non-deleted children of one project sorted by name; an empty list means the parent
     * gets no child items.
     */
    ArrayList<SlideMenuListItemOM> getChildProjects(long parentId) {

        ArrayList<SlideMenuListItemOM> list = new ArrayList<SlideMenuListItemOM>();

        String where = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED
                + " )  AND parent_project_id = " + parentId;

        // Uses the same projection and sort order as the top-level query.
        Cursor cursor = context.getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, where, null, "name ASC");

        for (int i = 0; i < cursor.getCount(); i++) {

            cursor.moveToPosition(i);

            SlideMenuListItemOM slideMenuListItemOM = new SlideMenuListItemOM();
            slideMenuListItemOM.setName(cursor.getString(cursor.getColumnIndex("name")));
            slideMenuListItemOM.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            // Children carry the project item type like their parents.
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_PROJECT);
            slideMenuListItemOM.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));


            list.add(slideMenuListItemOM);
        }

        // Failures while closing are ignored, as elsewhere.
        try {
            cursor.close();
            cursor = null;
        } catch(Exception e) {

        }

        return list;
    }


    /**
     * Mirrors showProjectsList for labels: a two-level tree from the label provider, with the
     * choice stored in `labelId` and shown as a tint on the label icon.
     */
    void showLabelsList() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View expandableListView = inflater.inflate(R.layout.dialog_expandable_list_layout,
                (ViewGroup) getView().findViewById(R.id.list_layout));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(expandableListView);

        final Dialog dialog = builder.create();

        ExpandableListView listView = (ExpandableListView) expandableListView.findViewById(R.id.expandable_list);


        // Top-level labels only; the same rule for 0, NULL or empty parent ids applies.
        String where = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED
                + " )  AND ( parent_label_id = 0 OR parent_label_id IS NULL OR parent_label_id = '' ) ";

        // LabelsList.PROJECTION must provide "name", "color" and "_id".
        Cursor cursor = context.getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, where, null, "name ASC");

        List<SlideMenuListItemOM> parentList = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {

            cursor.moveToPosition(i);

            SlideMenuListItemOM slideMenuListItemOM = new SlideMenuListItemOM();
            slideMenuListItemOM.setName(cursor.getString(cursor.getColumnIndex("name")));
            slideMenuListItemOM.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_LABEL);
            slideMenuListItemOM.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));

            // One extra query per top-level label, as with projects.
            ArrayList<SlideMenuListItemOM> childLabels = getChildLabels(cursor.getLong(cursor.getColumnIndex("_id")));
            if (childLabels.size() > 0) {
                slideMenuListItemOM.setChildItems(childLabels);
            }

            parentList.add(slideMenuListItemOM);
        }

        try {
            cursor.close();
            cursor = null;
        } catch(Exception e) {

        }

        // Set Adapter
        LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(context, parentList, listView, R.drawable.label, R.drawable.label, R.layout.label_list_item, R.layout.label_list_item);
        // The adapter is built with the label icon for both levels.
        listView.setAdapter(adapter);
        listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        ColorDrawable mColorDrawable = new ColorDrawable(getResources().getColor(R.color.list_divider));
        listView.setDivider(mColorDrawable);
        listView.setDividerHeight(1);

        // Child List item click event listion
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                final SlideMenuListItemOM itemOM = (SlideMenuListItemOM) v.getTag();
                // Both child and group handlers store the tapped label's id.
                labelId = itemOM.getItemId();

                // Set Color
                labelIcon.setColorFilter(itemOM.getColor());

                dialog.dismiss();
                return true;
            }
        });


        // Groups item click event listion
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                final SlideMenuListItemOM itemOM = (SlideMenuListItemOM)v.getTag();
                // A parent label can be picked like a child.
                labelId = itemOM.getItemId();

                // Set Color
                labelIcon.setColorFilter(itemOM.getColor());

                dialog.dismiss();
                return true;
            }
        });

        // All groups expand default
        if (Preferences.getIsShowSubTask(context)) {
            // The same show-subtasks preference decides whether label groups start expanded.
            for(int i = 0; i < adapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }

        // Buttons
        Button noneButton = (Button) expandableListView.findViewById(R.id.yes_button);
        Button cancelButton = (Button) expandableListView.findViewById(R.id.no_button);

        // Texts
        noneButton.setText(R.string.no_label);
        cancelButton.setText(R.string.cancel);

        // Clear the selected label
        noneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 0 means no label, matching the "no label assigned" list filter.
                labelId = 0;
                labelIcon.clearColorFilter();

                dialog.dismiss();
            }
        });

        // Close without changes
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel keeps the current label.
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Direct, non-deleted children of one label sorted by name.
     */
    ArrayList<SlideMenuListItemOM> getChildLabels(long parentId) {

        ArrayList<SlideMenuListItemOM> list = new ArrayList<SlideMenuListItemOM>();

        String where = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED
                + " )  AND parent_label_id = " + parentId;

        // Same projection and order as the top-level label query.
        Cursor cursor = context.getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, where, null, "name ASC");

        for (int i = 0; i < cursor.getCount(); i++) {

            cursor.moveToPosition(i);

            SlideMenuListItemOM slideMenuListItemOM = new SlideMenuListItemOM();
            slideMenuListItemOM.setName(cursor.getString(cursor.getColumnIndex("name")));
            slideMenuListItemOM.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_LABEL);
            slideMenuListItemOM.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));


            list.add(slideMenuListItemOM);
        }

        try {
            cursor.close();
            cursor = null;
        } catch(Exception e) {

        }

        return list;
    }


    /**
     * Priorities form a flat list: there is no parent filter and no child items are attached, so
     * every choice comes through the group click handler.
     */
    void showPrioritiesList() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View expandableListView = inflater.inflate(R.layout.dialog_expandable_list_layout,
                (ViewGroup) getView().findViewById(R.id.list_layout));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(expandableListView);

        final Dialog dialog = builder.create();

        ExpandableListView listView = (ExpandableListView) expandableListView.findViewById(R.id.expandable_list);


        // Only the deletion flag filters priorities.
        String where = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";

        // PriorityList.PROJECTION must provide "name", "color" and "_id".
        Cursor cursor = context.getContentResolver().query(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, where, null, "name ASC");

        List<SlideMenuListItemOM> parentList = new ArrayList<>();
        for (int i = 0; i < cursor.getCount(); i++) {

            cursor.moveToPosition(i);

            SlideMenuListItemOM slideMenuListItemOM = new SlideMenuListItemOM();
            slideMenuListItemOM.setName(cursor.getString(cursor.getColumnIndex("name")));
            slideMenuListItemOM.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_PRIORITY);
            slideMenuListItemOM.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));

            // Items are added without children.
            parentList.add(slideMenuListItemOM);
        }

        try {
            cursor.close();
            cursor = null;
        } catch(Exception e) {

        }

        // Set Adapter
        LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(context, parentList, listView, R.drawable.priority, R.drawable.priority, R.layout.label_list_item, R.layout.label_list_item);
        // Same adapter class as the project and label pickers, with the priority icon.
        listView.setAdapter(adapter);
        listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        ColorDrawable mColorDrawable = new ColorDrawable(getResources().getColor(R.color.list_divider));
        listView.setDivider(mColorDrawable);
        listView.setDividerHeight(1);

        // Child List item click event listion
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                final SlideMenuListItemOM itemOM = (SlideMenuListItemOM) v.getTag();
                // No priority item has children, so this child handler is only there for symmetry.
                priorityId = itemOM.getItemId();

                // Set Color
                priorityIcon.setColorFilter(itemOM.getColor());

                dialog.dismiss();
                return true;
            }
        });


        // Groups item click event listion
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                final SlideMenuListItemOM itemOM = (SlideMenuListItemOM)v.getTag();
                // Stores the picked priority and tints the icon with its colour.
                priorityId = itemOM.getItemId();

                // Set Color
                priorityIcon.setColorFilter(itemOM.getColor());

                dialog.dismiss();
                return true;
            }
        });

        // All groups expand default
        if (Preferences.getIsShowSubTask(context)) {
            // With no children, expanding the groups has no visible effect.
            for(int i = 0; i < adapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }

        // Buttons
        Button noneButton = (Button) expandableListView.findViewById(R.id.yes_button);
        Button cancelButton = (Button) expandableListView.findViewById(R.id.no_button);

        // Texts
        noneButton.setText(R.string.no_priority);
        cancelButton.setText(R.string.cancel);

        // Clear the selected priority
        noneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resets to 0, the "no priority" value.
                priorityId = 0;
                priorityIcon.clearColorFilter();

                dialog.dismiss();
            }
        });

        // Close without changes
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel keeps the current priority.
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Opens a date/time dialog preset from the due fields, or from today when no date is set. The
     * picker listeners write the fields as the user moves them, OK commits and updates the icon,
     * and the "no due date" button clears everything. Because the listeners write directly to the
     * fields, a picked value stays in them even if the dialog is closed some other way; the icon
     * only changes through the two buttons.
     */
    void showDueDateDialog() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.date_time_layout, (ViewGroup) getView().findViewById(R.id.linearLayout1));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);

        final Dialog dialog = builder.create();
        // The title is set on the created dialog rather than on the builder.
        dialog.setTitle(R.string.due_date);

        Button okButton = (Button) layout.findViewById(R.id.ok);
        // This button is relabelled below as "no due date" and clears the date rather than just
        // cancelling.
        Button cancelButton = (Button) layout.findViewById(R.id.cancel);

        // Update Button Text
        cancelButton.setText(R.string.no_due_date);

        // Both pickers come from date_time_layout; only one of them is visible at a time.
        final DatePicker datePicker = (DatePicker)layout.findViewById(R.id.datePicker1);
        final TimePicker timePicker = (TimePicker)layout.findViewById(R.id.timePicker1);

        // Set DatePicker Value
        final DateSerializer dateSerializer = new DateSerializer();

        // No date chosen yet, so the picker opens on today; otherwise it opens on the stored year,
        // month and day.
        if (dueYear == 0) {
            datePicker.init(dateSerializer.getYear(), dateSerializer.getMonth(), dateSerializer.getDay(), dueDateListener);
        }
        else {
            datePicker.init(dueYear, dueMonth, dueDay, dueDateListener);
        }

        // Set TimePicker Value
        timePicker.setCurrentHour(dueHours);
        // Both hours and minutes default to 0, so a date saved without touching the time picker
        // gets 00:00.
        timePicker.setCurrentMinute(dueMins);

        // Set Listener

        timePicker.setOnTimeChangedListener(dueTimeListener);


        // OK Button
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pressing OK without moving the date picker leaves dueYear at 0, because init
                // does not fire the listener. Today's date is filled in here so that accepting the
                // default still sets a due date.
                if (dueYear == 0) {
                    // Set Current Date
                    dueYear = dateSerializer.getYear();
                    dueMonth = dateSerializer.getMonth();
                    dueDay = dateSerializer.getDay();
                }

                // Refreshes the due date icon tint from the fields.
                updateDueDate();

                dialog.dismiss();
            }
        });

        // Cancel Button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // null Date
                dueYear = 0;
                // Every due field goes back to 0, and dueYear of 0 is what saveEvent treats as no
                // due date.
                dueMonth = 0;
                dueDay = 0;
                dueHours = 0;
                dueMins = 0;

                updateDueDate();

                dialog.dismiss();
            }
        });


        // Show Date/Time
        final TextView showDate = (TextView) layout.findViewById(R.id.show_date);
        final TextView showTime = (TextView) layout.findViewById(R.id.show_time);

        // The two labels act as tabs: each shows its own picker, hides the other one and moves the
        // highlight.
        showDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.setVisibility(View.GONE);
                datePicker.setVisibility(View.VISIBLE);

                showTime.setBackgroundResource(R.color.background);
                showDate.setBackgroundResource(R.drawable.rounded_corners);
            }
        });

        showTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);

                showDate.setBackgroundResource(R.color.background);
                showTime.setBackgroundResource(R.drawable.rounded_corners);
            }
        });


        // The dialog always opens on the date tab.
        timePicker.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);

        showTime.setBackgroundResource(R.color.background);
        showDate.setBackgroundResource(R.drawable.rounded_corners);

        // Shows the dialog.
        dialog.show();
    }


    // Date Time Picker

    DatePicker.OnDateChangedListener dueDateListener = new DatePicker.OnDateChangedListener() {
        // Writes straight into the shared fields. monthOfYear is 0-based, as DatePicker reports
        // it.
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            dueYear = year;
            dueMonth = monthOfYear;
            dueDay = dayOfMonth;
        }
    };

    // onTimeChanged
    TimePicker.OnTimeChangedListener dueTimeListener = new TimePicker.OnTimeChangedListener() {
        // hourOfDay is on a 24-hour scale, 0 to 23.
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

            dueHours = hourOfDay;
            dueMins = minute;
        }
    };


    /**
     * Tints the due date icon with DUE_DATE_COLOR when a date is set and clears the tint when
     * dueYear is 0.
     */
    void updateDueDate() {

        if (dueYear == 0) {
            dueDate.clearColorFilter();
        }
        else {
            // Joins the short month name, the day, the year and the time built by
            // Utils.buildTimeString, separated by spaces and commas.
            String date = Utils.getMonthShortName(dueMonth, context) + " " + dueDay;
            date = date + ", " + dueYear;

            date = date + ", " + Utils.buildTimeString(dueHours, dueMins);

            dueDate.setColorFilter(Utils.DUE_DATE_COLOR);
        }
    }



    /**
     * Validates the title, builds a row from the quick-add state and fixed defaults, inserts it,
     * then resets the form and reloads the list and the widget. It returns false only for an empty
     * title.
     */
    private boolean saveEvent() {

        String taskTitle = title.getText().toString().trim();
        // Checks the title after trimming, so a title made only of spaces counts as empty: nothing
        // is saved and the form keeps its state.
        if (taskTitle.length() == 0) {
            Snackbar snackbar = Snackbar.make(starredIcon, R.string.no_task_title, Snackbar.LENGTH_LONG).setAction("Action", null);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
            snackbar.show();

            return false;
        }

        int parentTaskId = 0;
        int locationLat = 0;
        int locationLong = 0;
        String locationName = "";
        int contactId = 0;

        String quantity = "";
        String quantityUnits = "";
        String amount = "";


        // Get Due Date
        long dueDate = 0;
        // Without a year the due date stays 0, which the no-dates list filter matches with
        // task_date = 0.
        if (dueYear > 0) {
            DateSerializer dateSerializer = new DateSerializer(dueYear, dueMonth, dueDay, dueHours, dueMins);
            dueDate = dateSerializer.getSerializedDate();
        }

        // Reminder
        int reminder_date = 0;

        // New tasks always start as not started.
        int taskType = Utils.TASK_STATE_NOT_STARTED;

        DateSerializer dateSerializer = new DateSerializer();
        // created_date is the serialized current time. It is not in PROJECTION, so the lists never
        // read it back.
        long createdDate = dateSerializer.getSerializedDate();

        String icon = "icon_no_icon";

        // Update and Insert Values
        ContentValues values = new ContentValues();
        values.put("title", taskTitle);
        values.put("description", "");
        values.put("icon", icon);
        values.put("status", taskType);
        // The selected ids are 0 when nothing was picked, so the task shows under the matching "no
        // project/label/priority assigned" lists.
        values.put("project_id", projectId);
        values.put("label_id", labelId);
        values.put("priority_id", priorityId);
        values.put("task_date", dueDate);
        // A parent id of 0 makes the new task top-level, so it passes the base clause of the
        // normal list.
        values.put("parent_task_id", parentTaskId);
        values.put("reminder_date", reminder_date);

        values.put("loc_lat", locationLat);
        values.put("loc_long", locationLong);
        values.put("location_name", locationName);
        values.put("contact_id", contactId);
        // Stores the star value as toggled in the quick-add bar.
        values.put("is_starred", starred);
        values.put("amount", amount);
        values.put("quantity", quantity);
        values.put("quantity_units", quantityUnits);
        // The row also records its creation time.
        values.put("created_date", createdDate);


        {
            // DB Working here
            context.getContentResolver().insert(TaskOM.CONTENT_URI, values);

            // Clear Form
            clearQuickView();

            // Add To Task List View
            loadContent();

            // Update Widget
            updateWidget();


            // Reached only after the insert, form reset, list reload and widget update.
            return true;
        }
    }


    /**
     * Resets the quick-add bar: clears the title and every icon tint and sets all selections and
     * due fields back to 0. It requires updateQuickAddView to have found the views first.
     */
    void clearQuickView() {

        // Empties the title text.
        title.setText("");

        micIcon.clearColorFilter();

        projectIcon.clearColorFilter();
        labelIcon.clearColorFilter();
        priorityIcon.clearColorFilter();
        starredIcon.clearColorFilter();
        dueDate.clearColorFilter();


        // Clear Variables
        projectId = 0;
        labelId = 0;
        priorityId = 0;

        // Resets the star value to 0, which the star toggle treats the same as not starred.
        starred = 0;

        dueHours = 0;
        dueMins = 0;
        dueDay = 0;
        dueMonth = 0;
        // dueYear 0 also makes the next date dialog open on today.
        dueYear = 0;

    }

    /**
     * Reads the list of visible field codes from Preferences and shows or hides four icons: "3"
     * for the label icon, "4" for the project icon, "5" for the priority icon and "9" for the
     * star. A code missing from the list hides its icon. The mic, due date and save icons are
     * never hidden here.
     */
    void checkAndHideQuickAddViewItems() {

        // The list holds codes as strings, so each test below matches a string.
        ArrayList<String> visibleList = Preferences.getTaskFieldsVal(context);

        if (visibleList.contains("3")) {
            labelIcon.setVisibility(View.VISIBLE);
        }
        else {
            labelIcon.setVisibility(View.GONE);
        }

        if (visibleList.contains("4")) {
            projectIcon.setVisibility(View.VISIBLE);
        }
        else {
            projectIcon.setVisibility(View.GONE);
        }

        if (visibleList.contains("5")) {
            priorityIcon.setVisibility(View.VISIBLE);
        }
        else {
            priorityIcon.setVisibility(View.GONE);
        }

        if (visibleList.contains("9")) {
            starredIcon.setVisibility(View.VISIBLE);
        }
        else {
            starredIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Handles only a successful speech result; other request codes and cancelled results fall
     * through to the superclass call alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == SPEECH_TEXT_REQUEST_CODE) {
            // The recognizer returns its candidates as a string list, and the first one becomes
            // the task title, replacing any typed text.
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String spokenText = result.get(0);

            // Set the text into text view.
            title.setText(spokenText);
        }
    }
}
