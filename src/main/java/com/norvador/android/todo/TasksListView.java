/*
 * Shows one filtered view of the task table as an expandable list of top-level tasks, with their
 * direct subtasks as children, and lets the user search, complete, edit, delete and quick-add
 * tasks. onCreateView turns the item_type and item_id arguments into a SQL selection kept in
 * where. loadContent queries the task provider with that selection, or with searchWhere while a
 * search is active, builds TaskListItemOM rows and binds a new adapter. Each completion, deletion
 * or quick-add insert goes through the content resolver and then calls loadContent and
 * updateWidget, so the list and the Home host's widget follow the table. The quick-add bar keeps
 * its pending project, label, priority, star and due date in fields until saveEvent inserts them
 * and clearQuickView resets them.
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
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SearchView;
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

/**
 * Fragment whose state lives in fields shared by the lifecycle callbacks, the dialogs and the
 * quick-add listeners. It needs an arguments bundle, because onCreateView reads getArguments()
 * without a null check.
 */
public class TasksListView extends Fragment {

    /**
     * SQL selection for the active text search, or null when no search is active. While it is
     * non-null it replaces where entirely in loadContent, and subtasks are not nested under their
     * parents.
     */
    String searchWhere = null;
    /**
     * Base selection, built once in onCreateView from the item type. It leaves out tasks marked
     * deleted and all subtasks, so only top-level rows become groups.
     */
    String where = null;
    /**
     * Host activity, assigned in both onCreateView and onViewCreated. Every provider query and
     * dialog in this class goes through it.
     */
    Context context;
    private ExpandableListView listView;
    /**
     * Which filter the list shows. It stays ITEM_TYPE_TODAY when the argument is missing or does
     * not parse as an integer.
     */
    int itemType = Utils.ITEM_TYPE_TODAY;
    private SearchView searchView;
    private MenuItem searchItem;
    private EditText searchEditText;
    private ImageView clearSearchBox;

    /**
     * Set once the ad view has been added and its first request sent, so that later onResume calls
     * don't add a second ad view.
     */
    boolean isAdLoaded = false;
    /**
     * Limits the retry in onAdFailedToLoad to one extra request for each fragment instance.
     */
    boolean isAdLoadFailedOnce = false;
    /**
     * Compared with ICE_CREAM_SANDWICH (API level 14) to choose between the quick-add bar with an
     * action-bar SearchView and the older inline search box.
     */
    int currentApiVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Quick-add controls, bound in updateQuickAddView. They stay null on the older layout path,
     * where that method is never called.
     */
    ImageView micIcon, projectIcon, labelIcon, priorityIcon, starredIcon, dueDate, saveIcon;
    EditText title;
    Resources resources;
    /**
     * Request code for the speech recognizer. The same value is also sent as EXTRA_MAX_RESULTS, so
     * changing it alters both the request code and the result count asked for.
     */
    int SPEECH_TEXT_REQUEST_CODE = 1;
    /**
     * Pending quick-add choices, where 0 means none chosen. saveEvent writes them unchanged into
     * project_id, label_id and priority_id.
     */
    long projectId = 0;
    long labelId = 0;
    long priorityId = 0;
    /**
     * Quick-add star flag. The star icon toggles it between Utils.TASK_STARRED_YES and
     * Utils.TASK_STARRED_NO, and saveEvent stores it in is_starred.
     */
    int starred = 0;
    /**
     * Pending due date and time. dueYear 0 means no due date is set, and showDueDateDialog,
     * updateDueDate and saveEvent all test for that value.
     */
    int dueHours = 0;
    int dueMins = 0;
    int dueDay = 0;
    int dueMonth = 0;
    int dueYear = 0;

    /**
     * Columns fetched for task rows. loadContent and getChildTasks look up each column by name, so
     * any column read there has to stay in this array.
     */
    public static final String[] PROJECTION = new String[] {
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
            "icon",
    };

    /**
     * Inflates the list layout, wires the search UI for the running API level and builds the where
     * selection. No query runs here; the first loadContent call comes from onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.expandable_list_layout, container, false);
        context = getActivity();
        // item_type selects the filter. item_id is the label, project or priority id that those
        // three filters compare against.
        String itemTypeStr = getArguments().getString("item_type");
        String itemId = getArguments().getString("item_id");
        getArguments().getString("item_name");

        // Lets this fragment add its search and navigation items in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        FrameLayout searchboxLayout = view.findViewById(R.id.searchbox_layout);
        LinearLayout quickAddLayout = view.findViewById(R.id.quick_add_layout);

        // From API 14 up, the quick-add bar replaces the inline search box, because search moves
        // into the action-bar SearchView.
        if (currentApiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            searchboxLayout.setVisibility(View.GONE);
            quickAddLayout.setVisibility(View.VISIBLE);
            quickAddLayout.setBackgroundResource(R.drawable.shadow);

            // The bar's height comes from Utils.getDipsFromPixel(88, context) and is applied
            // through the existing LinearLayout params.
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) quickAddLayout.getLayoutParams();
            layout.height = Utils.getDipsFromPixel(88, context);
            quickAddLayout.setLayoutParams(layout);
        } else {
            // Older path: the inline search box is shown and the quick-add bar is hidden.
            // updateQuickAddView never runs here, so the quick-add fields stay null.
            searchboxLayout.setVisibility(View.VISIBLE);
            quickAddLayout.setVisibility(View.GONE);

            searchEditText = view.findViewById(R.id.search);
            clearSearchBox = view.findViewById(R.id.clear_search_box);

            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Emptying the box drops the search and reloads the filtered list directly.
                    // Any other text rebuilds searchWhere through updateSearch, which also
                    // reloads, so every keystroke runs a query.
                    if (searchEditText.getText().toString().equals("")) {
                        clearSearchBox.setVisibility(View.GONE);
                        searchWhere = null;
                        loadContent();
                    } else {
                        updateSearch(searchEditText.getText().toString());
                        clearSearchBox.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            clearSearchBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting the text to empty fires the watcher above, which clears searchWhere
                    // and reloads, so this listener needs no reload of its own.
                    clearSearchBox.setVisibility(View.GONE);
                    searchEditText.setText("");
                }
            });

            // The box starts unfocusable so it does not take focus and raise the keyboard when the
            // list opens. The click handler below makes it focusable and shows the keyboard on
            // demand.
            searchEditText.setFocusable(false);
            searchEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEditText.setFocusableInTouchMode(true);
                    searchEditText.setFocusable(true);
                    searchEditText.requestFocus();
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            });

        }

        // Kept in a field because loadContent rebinds this same list view on every reload.
        listView = view.findViewById(R.id.expandable_list);

        /* Building where clause */
        where = "( ( "
                + "is_mark_deleted IS NULL " + " OR "
                + "is_mark_deleted != " + Utils.IS_DELETED
                + " ) " + " AND ( "
                + "parent_task_id = 0" + " OR "
                + "parent_task_id IS NULL OR "
                + "parent_task_id = '' ) ) ";

        // A missing argument keeps the field default. Text that fails to parse, such as "abc",
        // falls back to today; surrounding spaces are trimmed before parsing.
        if (itemTypeStr != null) {
            try {
                itemType = Integer.parseInt(itemTypeStr.trim());
            } catch (Exception e) {
                itemType = Utils.ITEM_TYPE_TODAY;
            }
        }

        // Each date window is built from today's date as DateSerializer gives it, from 00:00 to
        // 23:59, and compared with task_date using inclusive bounds.
        DateSerializer dateFrom, dateTo;
        DateSerializer today = new DateSerializer();

        // Each case appends one AND term to the base selection. An unknown type falls to default
        // and shows every top-level, non-deleted task.
        switch (itemType) {
            case Utils.ITEM_TYPE_TODAY:
                dateFrom = new DateSerializer(today.getYear(), today.getMonth(), today.getDay(), 0, 0);
                dateTo = new DateSerializer(today.getYear(), today.getMonth(), today.getDay(), 23, 59);
                where += " AND task_date >= " + dateFrom.getSerializedDate() + " AND task_date <= " + dateTo.getSerializedDate();
                break;
            // Tomorrow shifts both of today's bounds by 24*60*60*1000 = 86,400,000, so its window
            // is today's window moved forward by that amount.
            case Utils.ITEM_TYPE_TOMORROW:
                dateFrom = new DateSerializer(today.getYear(), today.getMonth(), today.getDay(), 0, 0);
                dateTo = new DateSerializer(today.getYear(), today.getMonth(), today.getDay(), 23, 59);

                where += " AND task_date >= " + (dateFrom.getSerializedDate()+24*60*60*1000L) + " AND task_date <= " + (dateTo.getSerializedDate()+24*60*60*1000L) ;
                break;
            // The window starts at today's 00:00 and ends 604,800,000 (7 * 86,400,000) past
            // today's 23:59 bound, so today is included along with the following span.
            case Utils.ITEM_TYPE_NEXT_7_DAYS:
                dateFrom = new DateSerializer(today.getYear(), today.getMonth(), today.getDay(), 0, 0);
                dateTo = new DateSerializer(today.getYear(), today.getMonth(), today.getDay(), 23, 59);
                where += " AND task_date >= " + dateFrom.getSerializedDate() + " AND task_date <= " + (dateTo.getSerializedDate() + 7 * 24 * 60 * 60 * 1000L);
                break;
            // The three status filters compare status with a single state constant, so every other
            // status value is left out of each one.
            case Utils.ITEM_TYPE_COMPLETED_TASK:
                where += " AND status = " + Utils.TASK_STATE_COMPLETED;
                break;
            case Utils.ITEM_TYPE_INCOMPLETE_TASK:
                where += " AND status = " + Utils.TASK_STATE_UNDER_PROGRESS;
                break;
            case Utils.ITEM_TYPE_NOT_STARTED_TASK:
                where += " AND status = " + Utils.TASK_STATE_NOT_STARTED;
                break;
            // Overdue means a real date (not null and above 0) before today's 00:00, together with
            // a status other than completed. A task due earlier today is therefore not overdue.
            case Utils.ITEM_TYPE_OVERDUE:
                dateFrom = new DateSerializer(today.getYear(), today.getMonth(), today.getDay(), 0, 0);
                where += " AND ( task_date IS NOT NULL " + " AND task_date > 0 " + " AND task_date < " + dateFrom.getSerializedDate() + " AND status != " + Utils.TASK_STATE_COMPLETED + " ) ";
                break;
            // Tasks without a due date may hold task_date NULL or 0, and both count here.
            // saveEvent writes 0 for them.
            case Utils.ITEM_TYPE_NO_DATES:
                where += " AND ( task_date IS NULL " + " OR task_date = 0 ) ";
                break;
            // Only rows whose is_starred equals Utils.TASK_STARRED_YES match.
            case Utils.ITEM_TYPE_STARRED:
                where += " AND is_starred = " + Utils.TASK_STARRED_YES;
                break;
            // item_id is appended to the SQL as bare text, so the label, project and priority
            // filters need it to be a numeric id.
            case Utils.ITEM_TYPE_LABEL:
                where += " AND label_id = " + itemId;
                break;
            case Utils.ITEM_TYPE_PROJECT:
                where += " AND project_id = " + itemId;
                break;
            case Utils.ITEM_TYPE_PRIORITY:
                where += " AND priority_id = " + itemId;
                break;
            // 0 in label_id, project_id or priority_id is the none-chosen value that quick add and
            // the picker dialogs write.
            case Utils.ITEM_TYPE_NO_LABEL_ASSIGNED:
                where += " AND label_id = 0";
                break;
            case Utils.ITEM_TYPE_NO_PROJECT_ASSIGNED:
                where += " AND project_id = 0";
                break;
            case Utils.ITEM_TYPE_NO_PRIORITY_ASSIGNED:
                where += " AND priority_id = 0";
                break;
            default:
        }

        return view;
    }

    /**
     * Runs after onCreateView, so getView() is available. The quick-add bar is bound before the
     * first loadContent.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        context = activity;

        // When completed tasks are hidden by preference, loadContent strips them from every
        // filtered selection, so the completed filter would show nothing; a snackbar explains
        // this.
        if (itemType == Utils.ITEM_TYPE_COMPLETED_TASK && Preferences.getIsHideCompleted(activity)) {
            Snackbar snackbar = Snackbar.make(getView(), R.string.completed_tasks_hidden, Snackbar.LENGTH_LONG)
                    .setAction("Action", null);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
            snackbar.show();
        }

        // updateQuickAddView calls getView(), which is set only from this callback onward.
        if (currentApiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            updateQuickAddView();

        // First query. onResume also calls loadContent, so a freshly created fragment queries
        // twice.
        loadContent();
    }


    /**
     * Rebuilds the whole list from the provider. It runs one query for the top-level rows, then
     * one getChildTasks query per row when not searching, and binds a fresh adapter each time
     * before the optional expand-all at the end.
     */
    void loadContent() {
        Cursor cursor;
        if (searchWhere == null) {
            String selection = where;
            // The hide-completed preference wraps the base selection, giving ( <where> AND status
            // != <completed> ). The else branch covers an empty or null where.
            if (Preferences.getIsHideCompleted(context)) {
                if (where != null && where.length() != 0)
                    selection = " ( " + where + " AND status != " + Utils.TASK_STATE_COMPLETED + " ) ";
                else
                    selection = "status != " + Utils.TASK_STATE_COMPLETED;
            }
            cursor = context.getContentResolver().query(TaskOM.CONTENT_URI,
                    PROJECTION,
                    selection,
                    null,
                    Preferences.getSortBy(context));
        } else {
            // A search query ignores both the item filter and the hide-completed preference, and
            // it matches subtasks as well as top-level tasks.
            cursor = context.getContentResolver().query(TaskOM.CONTENT_URI,
                    PROJECTION,
                    searchWhere,
                    null,
                    Preferences.getSortBy(context));
        }

        // Each element becomes one group in the expandable list, in the order given by
        // Preferences.getSortBy.
        List<TaskListItemOM> parentList = new ArrayList<>();

        // Reads rows by position, looking up each column by name; every name read here comes from
        // PROJECTION.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            TaskListItemOM taskListItemOM = new TaskListItemOM();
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

            // Children are nested only in filtered mode. Search results are shown flat, because a
            // matching subtask already appears as its own row.
            if (searchWhere == null) {
                ArrayList<TaskListItemOM> childTasks = getChildTasks(cursor.getLong(cursor.getColumnIndex("_id")));
                // setChildItems is skipped when the result is empty, so rows without children keep
                // the item's own default child list.
                if (childTasks.size() > 0) {
                    taskListItemOM.setChildItems(childTasks);
                }
            }
            parentList.add(taskListItemOM);
        }
        // Closing is best effort: an exception from close is ignored, so the list still gets
        // bound.
        try {
            cursor.close();
        } catch (Exception e) {
        }

        TaskExpandableListAdapter adapter = new TaskExpandableListAdapter(context, parentList);
        listView.setAdapter(adapter);
        // Transparent background plus a 1-pixel divider in the list_divider color. This styling is
        // repeated on every reload because the adapter is replaced each time.
        listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.list_divider));
        listView.setDivider(colorDrawable);
        listView.setDividerHeight(1);

        // Child and group clicks open the same options dialog. The row view's tag must hold its
        // TaskListItemOM, and returning true consumes the click.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                TaskListItemOM parentModel = (TaskListItemOM) view.getTag();
                showOptions(parentModel);
                return true;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                // Because true is returned, a tap on a group opens the menu instead of expanding
                // or collapsing the group; expansion is left to the expand-all step below.
                TaskListItemOM parentModel = (TaskListItemOM) view.getTag();
                showOptions(parentModel);
                return true;
            }
        });

        /* Expanding all groups */
        if (Preferences.getIsShowSubTask(context)) {
            // With the show-subtask preference on, every group is expanded after binding.
            int groups = adapter.getGroupCount();
            for (int i = 0; i < groups; i++)
                listView.expandGroup(i);
        }
    }

    /**
     * Returns only the direct, not-deleted children of taskId, which is a single level.
     */
    ArrayList<TaskListItemOM> getChildTasks(long taskId) {

        // Starts empty, so a task with no children yields an empty list rather than null.
        ArrayList<TaskListItemOM> childTaskList = new ArrayList<>();

        // This local where shadows the field. It matches direct children only, so grandchildren
        // never show, and it uses the same sort order as the parent query.
        String where =  " ( "
                + "is_mark_deleted IS NULL " + " OR "
                + "is_mark_deleted != " + Utils.IS_DELETED
                + " ) " + " AND "
                + "parent_task_id = " + taskId;

        Cursor cursor = context.getContentResolver().query(TaskOM.CONTENT_URI,
                PROJECTION,
                where,
                null,
                Preferences.getSortBy(context));

        // Fills the same fields that loadContent fills for parents but sets no child lists, which
        // keeps the nesting one level deep.
        for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            TaskListItemOM taskListItemOM = new TaskListItemOM();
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
            childTaskList.add(taskListItemOM);
        }

        try {
            cursor.close();
        } catch (Exception e) {
        }

        return childTaskList;
    }

    /**
     * Adds the ad once unless the app is upgraded, then reloads the list and reapplies quick-add
     * visibility. Changes made in AddTask or Preferences therefore show when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Any exception from the ad setup is swallowed, so the list reload below still runs.
        try {
            RelativeLayout relAd = (RelativeLayout) getView().findViewById(R.id.ad_layout);
            // Upgraded users get the ad container hidden and no ad request.
            if (Preferences.getIsUpgraded(context)) {
                relAd.setVisibility(View.GONE);
            } else {
                if (!isAdLoaded) {
                    Log.i("Tag","____________________");
                    Log.i("Tag","Loading Ad..........");

                    // The initialization callback is empty; the ad request below is sent straight
                    // away without waiting for it.
                    MobileAds.initialize(context, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });

                    relAd.setVisibility(View.VISIBLE);
                    // Inflated without a parent, then added to the ad container by hand.
                    LayoutInflater adInflator = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View adMainView = adInflator.inflate(R.layout.ad_layout, null);
                    relAd.addView(adMainView);

                    final AdView mAdView = (AdView) adMainView.findViewById(R.id.adView);
                    // Hidden until onAdLoaded fires, so an empty slot does not show.
                    mAdView.setVisibility(View.GONE);

                    mAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mAdView.setVisibility(View.VISIBLE);
                        }

                        // On the first failure one more request is sent. isAdLoadFailedOnce is set
                        // either way, so at most two requests go out, and the view stays hidden
                        // unless a later load succeeds.
                        public void onAdFailedToLoad(int i) {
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
                    // Set after the first request, so later onResume calls skip this whole block.
                    isAdLoaded = true;
                }
            }
        } catch (Exception e) {
        }

        loadContent();

        // The task-field preferences may have changed while the fragment was paused, so the
        // quick-add icon visibility is applied again.
        if (currentApiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            checkAndHideQuickAddViewItems();
    }

    /**
     * Builds a per-task menu whose entries depend on status: completed tasks get Edit and Delete,
     * and all others get Mark completed, Edit and Delete. The task passed in is captured for the
     * click handler.
     */
    void showOptions(final TaskListItemOM slideMenuListItemOM) {

        CharSequence[] items;

        // Two entries for completed tasks and three for the rest, so the click positions differ
        // between the two cases.
        if (slideMenuListItemOM.getStatus() == Utils.TASK_STATE_COMPLETED) {
            items = new CharSequence[2];
            items[0] = getResources().getString(R.string.menu_edit);
            items[1] = getResources().getString(R.string.menu_delete);
        } else {
            items = new CharSequence[3];
            items[0] = getResources().getString(R.string.mark_completed);
            items[1] = getResources().getString(R.string.menu_edit);
            items[2] = getResources().getString(R.string.menu_delete);
        }

        // The dialog title is the task's title.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);
        builder.setTitle(slideMenuListItemOM.getTitle());

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pos) {

                // The click handler repeats the status test to map pos. For example, pos 1 is
                // Delete for a completed task but Edit for any other task.
                if (slideMenuListItemOM.getStatus() == Utils.TASK_STATE_COMPLETED) {
                    if (pos == 0) {
                        //Edit task
                        Intent intent = new Intent(context, AddTask.class);
                        // AddTask receives the task id as text in the _id extra.
                        intent.putExtra("_id", slideMenuListItemOM.getItemId() + "");
                        startActivity(intent);
                    } else if (pos == 1) {
                        //Delete task
                        deleteTask(slideMenuListItemOM.getItemId());
                    }
                } else {
                    if (pos == 0) {
                        //Mark as completed.
                        markTaskAsCompleted(slideMenuListItemOM.getItemId());
                    } else if (pos == 1) {
                        //Edit task
                        Intent intent = new Intent(context, AddTask.class);
                        intent.putExtra("_id", slideMenuListItemOM.getItemId() + "");
                        startActivity(intent);
                    } else if (pos == 2) {
                        //Delete task
                        deleteTask(slideMenuListItemOM.getItemId());
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Sets status to completed on the task through its id URI, then on every row whose
     * parent_task_id is this id. Only direct children are changed; grandchildren keep their
     * status.
     */
    private void markTaskAsCompleted(long id) {
        ContentValues values = new ContentValues();
        values.put("status", Utils.TASK_STATE_COMPLETED);
        Uri taskUri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, id);

        context.getContentResolver().update(
                taskUri,
                values,
                null,
                null);

        //Marking all subtasks as completed
        ContentValues subTaskValues = new ContentValues();
        subTaskValues.put("status", Utils.TASK_STATE_COMPLETED);
        String where = "parent_task_id = " + id;
        // Here where is a local selection matching this task's direct children by parent id.
        context.getContentResolver().update(TaskOM.CONTENT_URI, subTaskValues, where, null);

        // The reload and widget refresh come last, so both see the finished updates.
        loadContent();
        updateWidget();
    }

    /**
     * Looks for live direct children first. With none, the task is deleted outright; otherwise
     * showChildDeletePrompt asks what to do with the children.
     */
    void deleteTask(final long id) {

        // Children marked deleted are left out, so a task whose only children are marked deleted
        // is removed without the prompt.
        String where = "parent_task_id = " + id + " AND ( is_mark_deleted IS NULL OR is_mark_deleted != " + Utils.IS_DELETED + " )";

        String[] childGroupColumns = new String[]{
                "_id",
                "title",
                "_id"
        };

        Cursor cursor = context.getContentResolver().query(
                TaskOM.CONTENT_URI,
                childGroupColumns,
                where,
                null,
                null);

        // The child ids are collected now because the prompt's delete-all choice later deletes
        // exactly these rows.
        int count = cursor.getCount();
        final ArrayList<Long> childIdList = new ArrayList<>();

        for (int i=0; i<count; i++) {
            cursor.moveToPosition(i);
            childIdList.add(cursor.getLong(cursor.getColumnIndex("_id")));
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }

        if (count > 0) {
            showChildDeletePrompt(id, childIdList);
        } else {
            // No children: delete by id URI, then refresh the list and the widget.
            Uri taskUri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, id);
            context.getContentResolver().delete(taskUri, null, null);
            loadContent();
            updateWidget();
        }
    }

    /**
     * Offers two choices: delete only the parent and lift its children to top level, or delete the
     * parent together with the children that deleteTask found. Dismissing the dialog without a
     * choice changes nothing.
     */
    void showChildDeletePrompt(final long Id, final ArrayList<Long> childIdList) {

        CharSequence[] items = new CharSequence[2];
        items[0] = getResources().getString(R.string.delete_only_parent);
        items[1] = getResources().getString(R.string.delete_child_also);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);


        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pos) {
                // Children are first moved to top level by setting parent_task_id to 0 on every
                // row that points at Id, including rows marked deleted. The parent is deleted
                // after that.
                if (pos == 0) {
                    ContentValues values = new ContentValues();
                    values.put("parent_task_id", "0");

                    String where = "parent_task_id = " + Id;
                    context.getContentResolver().update(TaskOM.CONTENT_URI, values, where, null);

                    Uri taskUri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
                    context.getContentResolver().delete(taskUri, null, null);

                    loadContent();
                } else if (pos == 1) {
                    // Deletes each collected child through its own URI, then the parent. Children
                    // of those children are not visited here.
                    for (int i = 0; i < childIdList.size(); i++) {
                        Uri childUri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, childIdList.get(i));
                        context.getContentResolver().delete(childUri, null, null);
                    }
                    Uri taskUri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
                    context.getContentResolver().delete(taskUri, null, null);

                    loadContent();
                }
                // Runs for either choice.
                updateWidget();
            }
        });
        builder.show();
    }

    /**
     * Replaces the menu's items with this fragment's own. From API 14 up, the menu includes a
     * SearchView that sends every text change and every submit to updateSearch.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items already in the menu, so only this fragment's menu shows.
        menu.clear();

        if (currentApiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            inflater.inflate(R.menu.menu_main_search_view, menu);
            searchItem = menu.findItem(R.id.menu_search);
            searchItem.setEnabled(true);
            searchItem.setVisible(true);
            // The action view declared for menu_search is cast to the appcompat SearchView, so the
            // menu resource must use that class.
            searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    updateSearch(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every text change reruns the search, and an empty string clears it through
                    // updateSearch.
                    updateSearch(newText);
                    return true;
                }
            });

            searchView.setQueryHint(getResources().getString(R.string.search) + "...");

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Only resets the filter. Returning false lets SearchView carry on with its
                    // default close handling.
                    searchWhere = null;
                    return false;
                }
            });
        } else {
            // Older devices get the plain menu with no search item, since they use the inline
            // search box instead.
            inflater.inflate(R.menu.menu_main, menu);
        }
    }


    /**
     * Each handled item opens its activity and returns true; any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_settings:
                intent = new Intent(context, Preferences.class);
                startActivity(intent);
                return true;
            case R.id.action_calendar_view:
                intent = new Intent(context, CalendarStyle.class);
                startActivity(intent);
                return true;
            case R.id.action_list_view:
                intent = new Intent(context, ListStyle.class);
                startActivity(intent);
                return true;
            case R.id.action_recurrent:
                intent = new Intent(context, RecursiveList.class);
                startActivity(intent);
                return true;
            case R.id.contacts_list:
                intent = new Intent(context, ContactsList.class);
                startActivity(intent);
                return true;
            case R.id.action_templates:
                intent = new Intent(context, TemplatesList.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds searchWhere as a substring match on title or description among non-deleted tasks, or
     * clears it for null or empty text, then reloads in both cases.
     */
    void updateSearch(String search) {
        if (search != null && search.length() != 0) {
            // Quotes are doubled so the text stays inside the SQL string literal
            String escaped = search.replace("'", "''");
            // For example, typing it's gives it''s, so the term becomes title LIKE '%it''s%',
            // which matches it's anywhere in the title. A % or _ typed by the user still acts as a
            // LIKE wildcard.
            searchWhere = "( ( "
                    + "is_mark_deleted IS NULL " + " OR "
                    + "is_mark_deleted != " + Utils.IS_DELETED
                    + " ) AND ( title LIKE '%" + escaped + "%' OR description LIKE '%" + escaped + "%' ) ) ";
        } else
            searchWhere = null;
        loadContent();
    }

    /**
     * Hides the soft keyboard for the window of the focused view.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = getActivity().getCurrentFocus();
        // With no focused view, a new View is created so that there is still a view whose window
        // token can be passed.
        if (view == null) {
            view = new View(getActivity());
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Refreshes the widget through the host activity; a null activity returns early.
     */
    void updateWidget() {

        if (getActivity() == null) {
            return;
        }

        // Only a Home host gets the refresh; other host activities are skipped.
        if (getActivity() instanceof Home)
            ((Home)getActivity()).updateWidget();

    }

    /**
     * Binds the quick-add bar's views and listeners, then resets its state. It must run before
     * clearQuickView, checkAndHideQuickAddViewItems or saveEvent, because they all use the fields
     * set here.
     */
    void updateQuickAddView() {
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.quick_add_layout);
        title = layout.findViewById(R.id.task_title);
        micIcon = layout.findViewById(R.id.mic_icon);
        projectIcon = layout.findViewById(R.id.project_icon);
        labelIcon = layout.findViewById(R.id.label_icon);
        priorityIcon = layout.findViewById(R.id.priority_icon);
        dueDate = layout.findViewById(R.id.due_date);
        starredIcon = layout.findViewById(R.id.starred_icon);
        saveIcon = layout.findViewById(R.id.save_icon);
        // The save icon gets the no-details tint from the start, and clearQuickView leaves that
        // tint alone.
        saveIcon.setColorFilter(Utils.NO_DETAILS_COLOR);


        micIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Free-form speech recognition. The result comes back in onActivityResult under
                // SPEECH_TEXT_REQUEST_CODE.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say Task Name");
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,
                        SPEECH_TEXT_REQUEST_CODE);
                try {
                    startActivityForResult(intent, SPEECH_TEXT_REQUEST_CODE);
                } catch (ActivityNotFoundException a) {
                    Snackbar snackbar = Snackbar.make(starredIcon, "Not Supported", Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                    snackbar.show();
                }
            }
        });

        // The project, label and priority icons each open a picker dialog that writes the matching
        // id field and tints its icon.
        projectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProjectsList();
            }
        });

        labelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLabelsList();
            }
        });

        priorityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrioritiesList();
            }
        });

        dueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDueDateDialog();
            }
        });

        starredIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The star icon's tint follows the starred field, so the flag and the icon always
                // change together.
                if (starred == Utils.TASK_STARRED_YES) {
                    starred = Utils.TASK_STARRED_NO;
                    starredIcon.clearColorFilter();
                } else {
                    starred = Utils.TASK_STARRED_YES;
                    starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
                }
            }
        });

        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The boolean that saveEvent returns is not used by the click handler.
                saveEvent();
            }
        });

        // Starts from a blank form, then applies the field-visibility preferences.
        clearQuickView();
        checkAndHideQuickAddViewItems();

        // Same focus handling as the inline search box: the title gains focus and raises the
        // keyboard only when tapped.
        title.setFocusable(false);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                title.setFocusableInTouchMode(true);
                title.setFocusable(true);
                title.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(title, InputMethodManager.SHOW_IMPLICIT);
            }
        });

    }

    /**
     * Shows a picker of top-level, non-deleted projects sorted by name, each with its direct
     * children. Picking any row sets projectId and tints projectIcon with that project's color;
     * the yes button is relabeled to clear the choice, and the no button just closes.
     */
    void showProjectsList() {

        View layout;
        Button yes, no;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.dialog_expandable_list_layout,
                (ViewGroup) getView().findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);
        builder.setView(layout);
        // The dialog is created before the listeners are set, so they can dismiss it.
        final Dialog dialog = builder.create();

        ExpandableListView listView = layout.findViewById(R.id.expandable_list);
        // Same top-level test as for tasks: parent_project_id of 0, NULL or empty text.
        String where = " ( "
                + "is_deleted IS NULL "
                + " OR "
                + "is_deleted != " + Utils.IS_DELETED
                + " ) "
                + " AND ( "
                + "parent_project_id = 0"
                + " OR "
                + "parent_project_id IS NULL OR "
                + "parent_project_id = '' ) ";

        Cursor cursor = context.getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, where, null, "name ASC");

        List<SlideMenuListItemOM> parentList = new ArrayList<>();

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            SlideMenuListItemOM parentModel = new SlideMenuListItemOM();
            parentModel.setName(cursor.getString(cursor.getColumnIndex("name")));
            parentModel.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            parentModel.setItemType(Utils.ITEM_TYPE_PROJECT);
            parentModel.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));

            // Runs one extra query per top-level project to load its children.
            ArrayList<SlideMenuListItemOM> childItems = getChildProjects(cursor.getLong(cursor.getColumnIndex("_id")));
            if (childItems.size() > 0) {
                parentModel.setChildItems(childItems);
            }
            parentList.add(parentModel);
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }

        // Groups and children share one layout and one icon, so only their nesting and color tell
        // them apart.
        LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(context,
                parentList,
                listView,
                R.drawable.project,
                R.drawable.project,
                R.layout.label_list_item,
                R.layout.label_list_item);

        listView.setAdapter(adapter);
        listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.list_divider));
        listView.setDivider(colorDrawable);
        listView.setDividerHeight(1);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                SlideMenuListItemOM item = (SlideMenuListItemOM) view.getTag();
                // Group and child clicks do the same thing: they store the id, tint the icon with
                // the item's color and close the dialog.
                projectId = item.getItemId();
                projectIcon.setColorFilter(item.getColor());
                dialog.dismiss();
                return true;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                SlideMenuListItemOM item = (SlideMenuListItemOM) view.getTag();
                projectId = item.getItemId();
                projectIcon.setColorFilter(item.getColor());
                dialog.dismiss();
                return true;
            }
        });

        // Expands every project group when the show-subtask preference is on, so child projects
        // are visible without a tap.
        if (Preferences.getIsShowSubTask(context)) {
            /* Expanding all groups */
            int groups = adapter.getGroupCount();
            for (int i = 0; i < groups; i++)
                listView.expandGroup(i);
        }

        yes = (Button) layout.findViewById(R.id.yes_button);
        no = (Button) layout.findViewById(R.id.no_button);

        // Both buttons are reused: yes becomes no project, which clears the choice, and no becomes
        // cancel.
        yes.setText(R.string.no_project);
        no.setText(R.string.cancel);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                projectId = 0;
                projectIcon.clearColorFilter();
                dialog.dismiss();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns the direct, non-deleted children of the given project, sorted by name, as picker
     * items. The parameter shadows the projectId field, so the pending quick-add choice is left
     * untouched.
     */
    ArrayList<SlideMenuListItemOM> getChildProjects(long projectId) {
        ArrayList<SlideMenuListItemOM> childProjectsList = new ArrayList<>();
        String where = " ( "
                + "is_deleted IS NULL "
                + " OR "
                + "is_deleted != " + Utils.IS_DELETED
                + " ) "
                + " AND "
                + "parent_project_id = " + projectId;

        Cursor cursor = context.getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, where, null, "name ASC");

        for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            SlideMenuListItemOM parentModel = new SlideMenuListItemOM();
            parentModel.setName(cursor.getString(cursor.getColumnIndex("name")));
            parentModel.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            parentModel.setItemType(Utils.ITEM_TYPE_PROJECT);
            parentModel.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
            childProjectsList.add(parentModel);
        }

        try {
            cursor.close();
        } catch (Exception e) {
        }

        return childProjectsList;
    }

    /**
     * Same flow as showProjectsList, but for labels. The choice is stored in labelId and shown as
     * labelIcon's tint.
     */
    void showLabelsList() {
        View layout;
        Button yes, no;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.dialog_expandable_list_layout,
                (ViewGroup) getView().findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();

        ExpandableListView listView = layout.findViewById(R.id.expandable_list);

        // A label is top level when parent_label_id is 0, NULL or empty text.
        String where = " ( "
                + "is_deleted IS NULL "
                + " OR "
                + "is_deleted != " + Utils.IS_DELETED
                + " ) "
                + " AND ( "
                + "parent_label_id = 0"
                + " OR "
                + "parent_label_id IS NULL OR "
                + "parent_label_id = '' ) ";

        Cursor cursor = context.getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, where, null, "name ASC");

        List<SlideMenuListItemOM> parentList = new ArrayList<>();

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            SlideMenuListItemOM parentModel = new SlideMenuListItemOM();
            parentModel.setName(cursor.getString(cursor.getColumnIndex("name")));
            parentModel.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            parentModel.setItemType(Utils.ITEM_TYPE_LABEL);
            parentModel.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));

            ArrayList<SlideMenuListItemOM> childItems = getChildLabels(cursor.getLong(cursor.getColumnIndex("_id")));
            if (childItems.size() > 0) {
                parentModel.setChildItems(childItems);
            }
            parentList.add(parentModel);
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }

        LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(context,
                parentList,
                listView,
                R.drawable.label,
                R.drawable.label,
                R.layout.label_list_item,
                R.layout.label_list_item);

        listView.setAdapter(adapter);
        listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.list_divider));
        listView.setDivider(colorDrawable);
        listView.setDividerHeight(1);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                SlideMenuListItemOM item = (SlideMenuListItemOM) view.getTag();
                // Picking either a top-level label or a child label stores that label's own id.
                labelId = item.getItemId();
                labelIcon.setColorFilter(item.getColor());
                dialog.dismiss();
                return true;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                SlideMenuListItemOM item = (SlideMenuListItemOM) view.getTag();
                labelId = item.getItemId();
                labelIcon.setColorFilter(item.getColor());
                dialog.dismiss();
                return true;
            }
        });

        if (Preferences.getIsShowSubTask(context)) {
            /* Expanding all groups */
            int groups = adapter.getGroupCount();
            for (int i = 0; i < groups; i++)
                listView.expandGroup(i);
        }

        yes = (Button) layout.findViewById(R.id.yes_button);
        no = (Button) layout.findViewById(R.id.no_button);

        yes.setText(R.string.no_label);
        no.setText(R.string.cancel);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No label resets labelId to 0 and removes the tint, matching the state after
                // clearQuickView.
                labelId = 0;
                labelIcon.clearColorFilter();
                dialog.dismiss();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns the direct, non-deleted children of the given label, sorted by name; deeper levels
     * are not loaded.
     */
    ArrayList<SlideMenuListItemOM> getChildLabels(long parent) {
        ArrayList<SlideMenuListItemOM> childLabels = new ArrayList<>();
        String where = " ( "
                + "is_deleted IS NULL "
                + " OR "
                + "is_deleted != " + Utils.IS_DELETED
                + " ) "
                + " AND "
                + "parent_label_id = " + parent;

        Cursor cursor = context.getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, where, null, "name ASC");

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            SlideMenuListItemOM parentModel = new SlideMenuListItemOM();
            parentModel.setName(cursor.getString(cursor.getColumnIndex("name")));
            parentModel.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            parentModel.setItemType(Utils.ITEM_TYPE_LABEL);
            parentModel.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
            childLabels.add(parentModel);
        }

        try {
            cursor.close();
        } catch (Exception e) {
        }

        return childLabels;
    }

    /**
     * Priorities form a flat list with no parent filter and no children, so the expand-all loop
     * has nothing to open. Choosing one sets priorityId and tints priorityIcon.
     */
    void showPrioritiesList() {
        View layout;
        Button yes, no;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.dialog_expandable_list_layout,
                (ViewGroup) getView().findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();

        ExpandableListView listView = (ExpandableListView) layout.findViewById(R.id.expandable_list);

        String where = " ( "
                + "is_deleted IS NULL "
                + " OR "
                + "is_deleted != " + Utils.IS_DELETED
                + " ) ";

        Cursor cursor = context.getContentResolver().query(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, where, null, "name ASC");

        List<SlideMenuListItemOM> parentList = new ArrayList<>();

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            SlideMenuListItemOM parentModel = new SlideMenuListItemOM();
            parentModel.setName(cursor.getString(cursor.getColumnIndex("name")));
            parentModel.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            parentModel.setItemType(Utils.ITEM_TYPE_PRIORITY);
            parentModel.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
            parentList.add(parentModel);
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }

        LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(context,
                parentList,
                listView,
                R.drawable.priority,
                R.drawable.priority,
                R.layout.label_list_item,
                R.layout.label_list_item);

        listView.setAdapter(adapter);
        listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.list_divider));
        listView.setDivider(colorDrawable);
        listView.setDividerHeight(1);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                SlideMenuListItemOM item = (SlideMenuListItemOM) view.getTag();
                // Stores the chosen priority id and tints the icon with the priority's color.
                priorityId = item.getItemId();
                priorityIcon.setColorFilter(item.getColor());
                dialog.dismiss();
                return true;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                SlideMenuListItemOM item = (SlideMenuListItemOM) view.getTag();
                priorityId = item.getItemId();
                priorityIcon.setColorFilter(item.getColor());
                dialog.dismiss();
                return true;
            }
        });

        if (Preferences.getIsShowSubTask(context)) {
            /* Expanding all groups */
            int groups = adapter.getGroupCount();
            for (int i = 0; i < groups; i++)
                listView.expandGroup(i);
        }

        yes = (Button) layout.findViewById(R.id.yes_button);
        no = (Button) layout.findViewById(R.id.no_button);

        yes.setText(R.string.no_priority);
        no.setText(R.string.cancel);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                priorityId = 0;
                priorityIcon.clearColorFilter();
                dialog.dismiss();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Edits the pending due date with a date picker and a time picker, shown one at a time. Picker
     * changes go straight into the due fields through the listeners, so they are kept even if the
     * dialog is closed without pressing OK.
     */
    void showDueDateDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.date_time_layout,
                (ViewGroup) getView().findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);
        builder.setView(layout);

        final Dialog dialog = builder.create();
        dialog.setTitle(R.string.due_date);

        Button ok = (Button) layout.findViewById(R.id.ok);
        Button cancel = (Button) layout.findViewById(R.id.cancel);

        // The cancel button is relabeled and clears the due date instead of only closing.
        cancel.setText(R.string.no_due_date);

        final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datePicker1);
        final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timePicker1);
        final DateSerializer dateSerializer = new DateSerializer();

        // With no date set the picker opens on today; otherwise it opens on the saved year, month
        // and day.
        if (dueYear == 0)
            datePicker.init(dateSerializer.getYear(), dateSerializer.getMonth(), dateSerializer.getDay(), dueDateListener);
        else
            datePicker.init(dueYear, dueMonth, dueDay, dueDateListener);

        // The time starts at the saved hour and minute, which are 0 and 0 after clearQuickView.
        timePicker.setCurrentHour(dueHours);
        timePicker.setCurrentMinute(dueMins);
        timePicker.setOnTimeChangedListener(dueTimeListener);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the date picker was never moved, dueYear is still 0, so OK takes today's
                // date. For example, opening the dialog and pressing OK at once sets today at
                // 00:00 unless the time was changed.
                if (dueYear == 0) {
                    dueYear = dateSerializer.getYear();
                    dueMonth = dateSerializer.getMonth();
                    dueDay = dateSerializer.getDay();
                }
                updateDueDate();
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing all five fields sets dueYear to 0, the no-due-date state.
                dueYear = 0;
                dueMonth = 0;
                dueDay = 0;
                dueHours = 0;
                dueMins = 0;
                updateDueDate();
                dialog.dismiss();
            }
        });
        final TextView showDate = layout.findViewById(R.id.show_date);
        final TextView showTime = layout.findViewById(R.id.show_time);

        // The two labels act as tabs: each shows its own picker, hides the other and moves the
        // rounded highlight.
        showDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePicker.setVisibility(View.GONE);
                datePicker.setVisibility(View.VISIBLE);
                showTime.setBackgroundResource(R.color.background);
                showDate.setBackgroundResource(R.drawable.rounded_corners);
            }
        });

        showTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);
                showDate.setBackgroundResource(R.color.background);
                showTime.setBackgroundResource(R.drawable.rounded_corners);
            }
        });

        // The dialog opens on the date tab.
        timePicker.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);
        showTime.setBackgroundResource(R.color.background);
        showDate.setBackgroundResource(R.drawable.rounded_corners);

        dialog.show();
    }

    /**
     * Writes each date change into the due fields as it happens; the OK button only reads them.
     */
    DatePicker.OnDateChangedListener dueDateListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            dueYear = year;
            dueMonth = monthOfYear;
            dueDay = dayOfMonth;
        }
    };

    /**
     * Writes each time change into dueHours and dueMins as it happens.
     */
    TimePicker.OnTimeChangedListener dueTimeListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
            dueHours = hourOfDay;
            dueMins = minute;
        }
    };

    /**
     * Shows the pending date on the due icon: no tint when there is no date, and
     * Utils.DUE_DATE_COLOR when one is set.
     */
    void updateDueDate() {
        if (dueYear == 0) {
            dueDate.clearColorFilter();
        } else {
            Utils.getMonthShortName(dueMonth, context);
            Utils.buildTimeString(dueHours, dueMins);
            dueDate.setColorFilter(Utils.DUE_DATE_COLOR);
        }
    }

    /**
     * Inserts one top-level, not-started task from the quick-add bar. It returns false and shows a
     * snackbar when the trimmed title is empty; otherwise it inserts, resets the bar, reloads and
     * refreshes the widget, then returns true.
     */
    private boolean saveEvent() {

        String taskTitle = title.getText().toString().trim();

        // A title of only spaces trims to length 0 and is rejected like an empty one.
        if (taskTitle.length() == 0) {
            Snackbar snackbar = Snackbar.make(starredIcon, R.string.no_task_title, Snackbar.LENGTH_LONG)
                    .setAction("Action", null);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
            snackbar.show();
            return false;
        }

        DateSerializer dateSerializer = new DateSerializer();
        ContentValues values = new ContentValues();
        // This local dueDate shadows the dueDate icon field inside saveEvent.
        long dueDate = 0;

        // The due date stays 0, meaning no date, unless a year is set; then it is serialized from
        // the five due fields.
        if (dueYear > 0)
            dueDate = new DateSerializer(dueYear, dueMonth, dueDay, dueHours, dueMins).getSerializedDate();

        // Fields the bar does not collect get fixed defaults. parent_task_id 0 makes the new task
        // a top-level row, so the list query can show it.
        values.put("title", taskTitle);
        values.put("description", "");
        values.put("icon", "icon_no_icon");
        values.put("status", Utils.TASK_STATE_NOT_STARTED);
        values.put("project_id", projectId);
        values.put("label_id", labelId);
        values.put("priority_id", priorityId);
        values.put("task_date", dueDate);
        values.put("parent_task_id", 0);
        values.put("reminder_date", 0);
        values.put("loc_lat", 0);
        values.put("loc_long", 0);
        values.put("location_name", "");
        values.put("contact_id", 0);
        values.put("is_starred", starred);
        values.put("amount", -1);
        values.put("quantity", "");
        values.put("quantity_units", "");
        // created_date is the moment of saving.
        values.put("created_date", dateSerializer.getSerializedDate());

        context.getContentResolver().insert(TaskOM.CONTENT_URI, values);
        // The bar is reset before loadContent, so the next entry starts blank while the list shows
        // the new row.
        clearQuickView();
        loadContent();
        updateWidget();
        return true;
    }

    /**
     * Resets the text, the icon tints and all pending choices; the save icon keeps its tint.
     * Callers rely on the zero values meaning none chosen or no date.
     */
    void clearQuickView() {
        title.setText("");
        micIcon.clearColorFilter();
        projectIcon.clearColorFilter();
        labelIcon.clearColorFilter();
        priorityIcon.clearColorFilter();
        starredIcon.clearColorFilter();
        dueDate.clearColorFilter();

        /* Setting initial values */
        projectId = 0;
        labelId = 0;
        priorityId = 0;
        starred = 0;
        dueHours = 0;
        dueMins = 0;
        dueDay = 0;
        dueMonth = 0;
        dueYear = 0;
    }

    void checkAndHideQuickAddViewItems() {
        // Each optional icon is shown only when this preference list contains its code: "3" for
        // labelIcon, "4" for projectIcon, "5" for priorityIcon and "8" for starredIcon. An empty
        // list hides all four, and the mic, due-date and save icons are not affected.
        ArrayList<String> taskFieldValues = Preferences.getTaskFieldsVal(context);
        if (taskFieldValues.contains("3")) {
            labelIcon.setVisibility(View.VISIBLE);
        } else {
            labelIcon.setVisibility(View.GONE);
        }

        if (taskFieldValues.contains("4")) {
            projectIcon.setVisibility(View.VISIBLE);
        } else {
            projectIcon.setVisibility(View.GONE);
        }

        if (taskFieldValues.contains("5")) {
            priorityIcon.setVisibility(View.VISIBLE);
        } else {
            priorityIcon.setVisibility(View.GONE);
        }

        if (taskFieldValues.contains("8")) {
            starredIcon.setVisibility(View.VISIBLE);
        } else {
            starredIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the first recognizer result as the title when the speech request returns RESULT_OK.
     * Other request codes, or a cancelled result, leave the title unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == SPEECH_TEXT_REQUEST_CODE) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // The typed title is replaced rather than appended to; the user can still edit it
            // before saving.
            String spokenText = results.get(0);
            title.setText(spokenText);
        }
    }

}
