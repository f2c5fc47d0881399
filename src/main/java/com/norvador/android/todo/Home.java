/*
 * Hosts the app's main screen: a toolbar, a floating add button, a navigation drawer, and a
 * content area that shows one fragment at a time. At startup the home-screen preference picks the
 * first list, and updateView puts it in place. updateView swaps the fragment in content_frame and
 * records the current selection. That selection is also what the add button reads to decide which
 * editor to open. On every resume, prepareListData rebuilds the drawer model from preferences and
 * content-provider queries, then createSlideMenuList turns it into views up to three levels deep.
 * Expanded headings are remembered in expandedSideMenuList across these rebuilds.
 */
package com.norvador.android.todo;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.norvador.android.todo.adapter.SlideMenuListItemOM;
import com.norvador.android.todo.add.AddLabel;
import com.norvador.android.todo.add.AddPriority;
import com.norvador.android.todo.add.AddProject;
import com.norvador.android.todo.add.AddTask;
import com.norvador.android.todo.db.LabelOM;
import com.norvador.android.todo.db.PriorityOM;
import com.norvador.android.todo.db.ProjectOM;
import com.norvador.android.todo.widgets.WidgetProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Every drawer entry is a SlideMenuListItemOM, and its item type alone decides the icon, the
 * fragment shown and the add screen used. Shared fields tie the lifecycle callbacks, the drawer
 * builders and the click listeners together.
 */
public class Home extends AppCompatActivity {

    /**
     * Fragment currently placed in content_frame. updateView replaces it, and onSaveInstanceState
     * stores it under the key "mContent".
     */
    private Fragment mContent;
    DrawerLayout drawer;
    /**
     * Assigned to this partway through onCreate. hideKeyBoard, prepareListData and the child
     * queries all read it, so it must be set before the drawer can open or onResume runs.
     */
    Context context;
    /**
     * The entry currently shown. updateView sets it, and the add button reads it at click time, so
     * the button always follows the latest selection.
     */
    SlideMenuListItemOM slideMenuListItemOM;
    ActionBarDrawerToggle toggle;
    /**
     * Copy of the activity title as text, taken right after each setTitle call in updateView.
     */
    String mTitle;
    /**
     * Keys of the form itemType + "_" + itemId for headings the user expanded by hand. Because it
     * is a field and is never cleared here, it survives each onResume rebuild. For example, a
     * project with id 12 is stored as its project type followed by "_12".
     */
    ArrayList<String> expandedSideMenuList = new ArrayList<String>();

    /**
     * Order matters here: layout and toolbar first, then the add button and context, then the
     * drawer toggle, then the initial selection, and finally updateView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The add button launches the add screen that matches the current selection. The three
        // manage types open their own editors, and any other type opens AddTask.
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Compares against the item type current at click time, not the one present when
                // the listener was created at startup.
                if (slideMenuListItemOM.getItemType() == Utils.ITEM_TYPE_LABEL_MANAGE) {
                    Intent taskIntent = new Intent(getBaseContext(), AddLabel.class);
                    startActivity(taskIntent);
                } else if (slideMenuListItemOM.getItemType() == Utils.ITEM_TYPE_PROJECT_MANAGE) {
                    Intent taskIntent = new Intent(getBaseContext(), AddProject.class);
                    startActivity(taskIntent);
                } else if (slideMenuListItemOM.getItemType() == Utils.ITEM_TYPE_PRIORITY_MANAGE) {
                    Intent taskIntent = new Intent(getBaseContext(), AddPriority.class);
                    startActivity(taskIntent);
                } else {
                    Intent taskIntent = new Intent(getBaseContext(), AddTask.class);
                    startActivity(taskIntent);
                }
            }
        });

        // Must come before the drawer listener and the Preferences reads below, since both use
        // context.
        context = this;

        // Set up the drawer.
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar so the toolbar shows a drawer icon; both accessibility
        // strings are app_name. Overriding onDrawerOpened hides any open soft keyboard whenever
        // the drawer finishes opening.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideKeyBoard();
            }
        };

        // Registering the toggle as the drawer listener keeps the icon in step with drawer
        // movement. syncState then matches the icon to the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        // The selection listener is attached only when the layout has nav_view. The visible menu
        // entries themselves are built in menu_content by createSlideMenuList.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }

        // Restores the fragment reference saved under "mContent". updateView at the end of
        // onCreate then assigns mContent a fresh fragment and replaces the container.
        if (savedInstanceState != null) {
            mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }

        // Maps the home-screen preference to the first list shown. Values 1 to 9 each pick one
        // list, and any other value falls back to today's tasks. These codes are separate from the
        // menu codes in prepareListData: here 5 means completed tasks, while "5" there means
        // not-started tasks.
        slideMenuListItemOM = new SlideMenuListItemOM();
        int homeScreen = Preferences.getHomeScreenVal(context);
        if (homeScreen == 1) {
            slideMenuListItemOM.setName(getString(R.string.today_tasks));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_TODAY);
        } else if (homeScreen == 2) {
            slideMenuListItemOM.setName(getString(R.string.tomorrow_tasks));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_TOMORROW);
        } else if (homeScreen == 3) {
            slideMenuListItemOM.setName(getString(R.string.next_seven_tasks));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_NEXT_7_DAYS);
        } else if (homeScreen == 4) {
            slideMenuListItemOM.setName(getString(R.string.overdue_tasks));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_OVERDUE);
        } else if (homeScreen == 5) {
            slideMenuListItemOM.setName(getString(R.string.completed_tasks));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_COMPLETED_TASK);
        } else if (homeScreen == 6) {
            slideMenuListItemOM.setName(getString(R.string.incomplete_tasks));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_INCOMPLETE_TASK);
        } else if (homeScreen == 7) {
            slideMenuListItemOM.setName(getString(R.string.not_started_tasks));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_NOT_STARTED_TASK);
        } else if (homeScreen == 8) {
            slideMenuListItemOM.setName(getString(R.string.starred_tasks));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_STARRED);
        } else if (homeScreen == 9) {
            slideMenuListItemOM.setName(getString(R.string.no_due_date));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_NO_DATES);
        } else {
            slideMenuListItemOM.setName(getString(R.string.today_tasks));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_TODAY);
        }
        // Shows the chosen list and closes the drawer in one step.
        updateView(slideMenuListItemOM);
    }


    /**
     * Handles taps on the NavigationView's own menu items: marks the tapped item as checked,
     * closes every drawer, and returns true so the selection is kept.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        menuItem.setChecked(true);
                        drawer.closeDrawers();
                        return true;
                    }
                });
    }

    /**
     * Called from onResume and whenever the drawer opens. It hides the keyboard using the window
     * token of the focused view, or of a new unattached view when nothing has focus.
     */
    public void hideKeyBoard() {
        InputMethodManager im = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            // if nothing is focused, this will crash, so create a focusable view on the fly
            view = new View(context);
        }

        // A flags value of 0 requests no extra hiding conditions.
        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Top-level drawer entries. prepareListData replaces this with a new list, and
     * createSlideMenuList walks it, so the first must run before the second.
     */
    List<SlideMenuListItemOM> listDataHeader;

    /**
     * Builds the drawer model from the saved menu codes "1" to "12". Each code that is present
     * appends its heading in the fixed order of the checks below, whatever order the codes are
     * stored in. Matching uses String equality, so "1" does not match "10". For example, ["11",
     * "3"] yields next-seven-days first, then the Project heading.
     */
    private void prepareListData() {

        // Both the set of codes and the order of the checks come from preferences and this method;
        // nothing here reorders the saved list.
        ArrayList<String> SlideMenuVal = Preferences.getCustomSlideMenuVal(context);

        listDataHeader = new ArrayList<SlideMenuListItemOM>();

        listDataHeader.clear();

        // Codes 1 to 9 each add a leaf entry with a name, a tint colour and a type, and no
        // children.
        if (SlideMenuVal.contains("1")) {
            SlideMenuListItemOM slideMenuListItemOM = new SlideMenuListItemOM();
            slideMenuListItemOM.setName(getString(R.string.today_tasks));
            slideMenuListItemOM.setColor(Color.parseColor("#34495E"));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_TODAY);
            listDataHeader.add(slideMenuListItemOM);
        }

        if (SlideMenuVal.contains("2")) {
            SlideMenuListItemOM tomorrowSlideMenuListItemOM = new SlideMenuListItemOM();
            tomorrowSlideMenuListItemOM.setName(getString(R.string.tomorrow_tasks));
            tomorrowSlideMenuListItemOM.setColor(Color.parseColor("#9957d6"));
            tomorrowSlideMenuListItemOM.setItemType(Utils.ITEM_TYPE_TOMORROW);
            listDataHeader.add(tomorrowSlideMenuListItemOM);
        }

        if (SlideMenuVal.contains("3")) {
            SlideMenuListItemOM nextSevenDaysTasks = new SlideMenuListItemOM();
            nextSevenDaysTasks.setName(getString(R.string.next_seven_tasks));
            nextSevenDaysTasks.setColor(Color.parseColor("#F1C40F"));
            nextSevenDaysTasks.setItemType(Utils.ITEM_TYPE_NEXT_7_DAYS);
            listDataHeader.add(nextSevenDaysTasks);
        }

        if (SlideMenuVal.contains("4")) {
            SlideMenuListItemOM overDueTasks = new SlideMenuListItemOM();
            overDueTasks.setName(getString(R.string.overdue_tasks));
            overDueTasks.setColor(Color.parseColor("#e85a5a"));
            overDueTasks.setItemType(Utils.ITEM_TYPE_OVERDUE);
            listDataHeader.add(overDueTasks);
        }

        if (SlideMenuVal.contains("5")) {
            SlideMenuListItemOM notStartedTasks = new SlideMenuListItemOM();
            notStartedTasks.setName(getString(R.string.not_started_tasks));
            notStartedTasks.setColor(Utils.NO_DETAILS_COLOR);
            notStartedTasks.setItemType(Utils.ITEM_TYPE_NOT_STARTED_TASK);
            listDataHeader.add(notStartedTasks);
        }

        if (SlideMenuVal.contains("6")) {
            SlideMenuListItemOM incompleteTasks = new SlideMenuListItemOM();
            incompleteTasks.setName(getString(R.string.incomplete_tasks));
            incompleteTasks.setColor(Utils.TASK_STATE_UNDER_PROGRESS_COLOR);
            incompleteTasks.setItemType(Utils.ITEM_TYPE_INCOMPLETE_TASK);
            listDataHeader.add(incompleteTasks);
        }

        if (SlideMenuVal.contains("7")) {
            SlideMenuListItemOM completedTasks = new SlideMenuListItemOM();
            completedTasks.setName(getString(R.string.completed_tasks));
            completedTasks.setColor(Utils.TASK_STATE_COMPLETED_COLOR);
            completedTasks.setItemType(Utils.ITEM_TYPE_COMPLETED_TASK);
            listDataHeader.add(completedTasks);
        }

        if (SlideMenuVal.contains("8")) {
            SlideMenuListItemOM noDueDateTasks = new SlideMenuListItemOM();
            noDueDateTasks.setName(getString(R.string.no_due_date));
            noDueDateTasks.setColor(Utils.NO_DETAILS_COLOR);
            noDueDateTasks.setItemType(Utils.ITEM_TYPE_NO_DATES);
            listDataHeader.add(noDueDateTasks);
        }

        if (SlideMenuVal.contains("9")) {
            SlideMenuListItemOM starredTasks = new SlideMenuListItemOM();
            starredTasks.setName(getString(R.string.starred_tasks));
            starredTasks.setColor(Utils.TASK_STARRED_COLOR);
            starredTasks.setItemType(Utils.ITEM_TYPE_STARRED);
            listDataHeader.add(starredTasks);
        }

        // Code 10 adds the Labels heading. Its children are the top-level labels sorted by name,
        // each with its direct sub-labels. Two fixed entries follow them: "No Label Assigned" and
        // "Manage Labels".
        if (SlideMenuVal.contains("10")) {

            SlideMenuListItemOM labelsHeading = new SlideMenuListItemOM();
            labelsHeading.setName("Labels");
            labelsHeading.setItemType(Utils.ITEM_TYPE_LABEL);
            labelsHeading.setColor(Color.parseColor("#1ABC9C"));

            // A null is_deleted counts as not deleted. A label is top-level when its
            // parent_label_id is 0, NULL or an empty string.
            String selection2 = " ( is_deleted IS NULL "
                    + " OR is_deleted != "
                    + Utils.IS_DELETED + " ) "
                    + " AND ( parent_label_id = 0"
                    + " OR parent_label_id IS NULL"
                    + " OR parent_label_id = '' )"
                    + " ";
            // Runs through the app's content provider with the same projection that LabelsList
            // uses, sorted by name ascending.
            Cursor d_cursor = context.getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, selection2, null, "name ASC");
            ArrayList<SlideMenuListItemOM> childSlideMenuListItem2 = new ArrayList<>();
            // Walks the cursor by position. Column indexes are looked up again for each row.
            for (int i = 0; i < d_cursor.getCount(); i++) {
                d_cursor.moveToPosition(i);
                SlideMenuListItemOM slideMenuListItemOM = new SlideMenuListItemOM();
                slideMenuListItemOM.setName(d_cursor.getString(d_cursor.getColumnIndex("name")));
                slideMenuListItemOM.setColor(d_cursor.getInt(d_cursor.getColumnIndex("color")));
                slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_LABEL);
                slideMenuListItemOM.setItemId(d_cursor.getLong(d_cursor.getColumnIndex("_id")));
                // Issues one extra query per top-level label. Sub-labels are attached only when
                // that query finds any.
                ArrayList<SlideMenuListItemOM> childSlideMenuListItem = getChildLabels(d_cursor.getLong(d_cursor.getColumnIndex("_id")));
                if (childSlideMenuListItem.size() > 0) {
                    slideMenuListItemOM.setChildItems(childSlideMenuListItem);
                }
                childSlideMenuListItem2.add(slideMenuListItemOM);
            }
            // Any exception thrown while closing the cursor is swallowed, so building the menu
            // continues.
            try {
                d_cursor.close();
            } catch (Exception e) {
            }

            // Neither fixed entry gets an item id. Their types route them: the no-label entry
            // opens a TasksListView, and the manage entry opens LabelsList through updateView.
            SlideMenuListItemOM noLabel = new SlideMenuListItemOM();
            noLabel.setName("No Label Assigned");
            noLabel.setItemType(Utils.ITEM_TYPE_NO_LABEL_ASSIGNED);
            noLabel.setColor(Utils.NO_DETAILS_COLOR);
            childSlideMenuListItem2.add(noLabel);

            SlideMenuListItemOM manageLabel = new SlideMenuListItemOM();
            manageLabel.setName("Manage Labels");
            manageLabel.setItemType(Utils.ITEM_TYPE_LABEL_MANAGE);
            manageLabel.setColor(Utils.NO_DETAILS_COLOR);
            childSlideMenuListItem2.add(manageLabel);

            labelsHeading.setChildItems(childSlideMenuListItem2);

            listDataHeader.add(labelsHeading);
        }

        // Code 11 builds the Project heading the same way as labels: top-level projects sorted by
        // name, each with its direct sub-projects, then the no-project and manage entries.
        if (SlideMenuVal.contains("11")) {

            SlideMenuListItemOM projectsHeading = new SlideMenuListItemOM();
            projectsHeading.setName("Project");
            projectsHeading.setItemType(Utils.ITEM_TYPE_PROJECT);
            projectsHeading.setColor(Color.parseColor("#3498DB"));

            // Top-level means parent_project_id is 0, NULL or an empty string, and deleted rows
            // are excluded just as for labels.
            String selection2 = " ( is_deleted IS NULL "
                    + " OR is_deleted != "
                    + Utils.IS_DELETED + " ) "
                    + " AND ( parent_project_id = 0"
                    + " OR parent_project_id IS NULL"
                    + " OR parent_project_id = '' )"
                    + " ";
            Cursor d_cursor = context.getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, selection2, null, "name ASC");
            ArrayList<SlideMenuListItemOM> childSlideMenuListItem2 = new ArrayList<>();
            for (int i = 0; i < d_cursor.getCount(); i++) {
                d_cursor.moveToPosition(i);
                SlideMenuListItemOM slideMenuListItemOM = new SlideMenuListItemOM();
                slideMenuListItemOM.setName(d_cursor.getString(d_cursor.getColumnIndex("name")));
                slideMenuListItemOM.setColor(d_cursor.getInt(d_cursor.getColumnIndex("color")));
                slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_PROJECT);
                slideMenuListItemOM.setItemId(d_cursor.getLong(d_cursor.getColumnIndex("_id")));
                // One query per top-level project. Children are attached only when that query
                // returns rows.
                ArrayList<SlideMenuListItemOM> childSlideMenuListItem = getChildProjects(d_cursor.getLong(d_cursor.getColumnIndex("_id")));
                if (childSlideMenuListItem.size() > 0) {
                    slideMenuListItemOM.setChildItems(childSlideMenuListItem);
                }
                childSlideMenuListItem2.add(slideMenuListItemOM);
            }
            try {
                d_cursor.close();
            } catch (Exception e) {
            }

            SlideMenuListItemOM noProject = new SlideMenuListItemOM();
            noProject.setName("No Project Assigned");
            noProject.setItemType(Utils.ITEM_TYPE_NO_PROJECT_ASSIGNED);
            noProject.setColor(Utils.NO_DETAILS_COLOR);
            childSlideMenuListItem2.add(noProject);

            SlideMenuListItemOM manageProject = new SlideMenuListItemOM();
            manageProject.setName("Manage Projects");
            manageProject.setItemType(Utils.ITEM_TYPE_PROJECT_MANAGE);
            manageProject.setColor(Utils.NO_DETAILS_COLOR);
            childSlideMenuListItem2.add(manageProject);

            projectsHeading.setChildItems(childSlideMenuListItem2);

            listDataHeader.add(projectsHeading);
        }

        // Code 12 builds the Priority heading. Priorities are a flat list with no parent filter
        // and no child lookup, followed by the no-priority and manage entries.
        if (SlideMenuVal.contains("12")) {

            SlideMenuListItemOM prioritiesHeading = new SlideMenuListItemOM();
            prioritiesHeading.setName("Priority");
            prioritiesHeading.setItemType(Utils.ITEM_TYPE_PRIORITY);
            prioritiesHeading.setColor(Color.parseColor("#E67E22"));

            String selection2 = " ( is_deleted IS NULL "
                    + " OR is_deleted != "
                    + Utils.IS_DELETED + " ) ";
            Cursor d_cursor = context.getContentResolver().query(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, selection2, null, "name ASC");
            ArrayList<SlideMenuListItemOM> childSlideMenuListItem2 = new ArrayList<>();
            for (int i = 0; i < d_cursor.getCount(); i++) {
                d_cursor.moveToPosition(i);
                SlideMenuListItemOM slideMenuListItemOM = new SlideMenuListItemOM();
                slideMenuListItemOM.setName(d_cursor.getString(d_cursor.getColumnIndex("name")));
                slideMenuListItemOM.setColor(d_cursor.getInt(d_cursor.getColumnIndex("color")));
                slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_PRIORITY);
                slideMenuListItemOM.setItemId(d_cursor.getLong(d_cursor.getColumnIndex("_id")));
                childSlideMenuListItem2.add(slideMenuListItemOM);
            }
            try {
                d_cursor.close();
            } catch (Exception e) {
            }

            SlideMenuListItemOM noPriority = new SlideMenuListItemOM();
            noPriority.setName("No Priority Assigned");
            noPriority.setItemType(Utils.ITEM_TYPE_NO_PRIORITY_ASSIGNED);
            noPriority.setColor(Utils.NO_DETAILS_COLOR);
            childSlideMenuListItem2.add(noPriority);

            SlideMenuListItemOM managePriority = new SlideMenuListItemOM();
            managePriority.setName("Manage Priority");
            managePriority.setItemType(Utils.ITEM_TYPE_PRIORITY_MANAGE);
            managePriority.setColor(Utils.NO_DETAILS_COLOR);
            childSlideMenuListItem2.add(managePriority);

            prioritiesHeading.setChildItems(childSlideMenuListItem2);

            listDataHeader.add(prioritiesHeading);
        }

    }

    /**
     * Returns the non-deleted labels whose parent_label_id equals label_id, sorted by name. It
     * looks one level down only, so sub-labels of sub-labels are not fetched. It returns an empty
     * list when no label has that parent.
     */
    ArrayList<SlideMenuListItemOM> getChildLabels(long label_id) {
        ArrayList<SlideMenuListItemOM> childSlideMenuListItem2 = new ArrayList<>();
        String selection2 = " ( is_deleted IS NULL "
                + " OR is_deleted != "
                + Utils.IS_DELETED + " ) "
                + " AND parent_label_id = " + label_id;

        Cursor d_cursor = context.getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, selection2, null, "name ASC");
        for (int i = 0; i < d_cursor.getCount(); i++) {
            d_cursor.moveToPosition(i);
            SlideMenuListItemOM slideMenuListItemOM = new SlideMenuListItemOM();
            slideMenuListItemOM.setName(d_cursor.getString(d_cursor.getColumnIndex("name")));
            slideMenuListItemOM.setColor(d_cursor.getInt(d_cursor.getColumnIndex("color")));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_LABEL);
            slideMenuListItemOM.setItemId(d_cursor.getLong(d_cursor.getColumnIndex("_id")));
            childSlideMenuListItem2.add(slideMenuListItemOM);
        }
        try {
            d_cursor.close();
        } catch (Exception e) {
        }

        return childSlideMenuListItem2;
    }

    /**
     * Same as getChildLabels but for projects: the direct, non-deleted children of project_id,
     * sorted by name, or an empty list.
     */
    ArrayList<SlideMenuListItemOM> getChildProjects(long project_id) {
        ArrayList<SlideMenuListItemOM> childSlideMenuListItem2 = new ArrayList<>();
        String selection2 = " ( is_deleted IS NULL "
                + " OR is_deleted != "
                + Utils.IS_DELETED + " ) "
                + " AND parent_project_id = " + project_id;

        Cursor d_cursor = context.getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, selection2, null, "name ASC");
        for (int i = 0; i < d_cursor.getCount(); i++) {
            d_cursor.moveToPosition(i);
            SlideMenuListItemOM slideMenuListItemOM = new SlideMenuListItemOM();
            slideMenuListItemOM.setName(d_cursor.getString(d_cursor.getColumnIndex("name")));
            slideMenuListItemOM.setColor(d_cursor.getInt(d_cursor.getColumnIndex("color")));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_PROJECT);
            slideMenuListItemOM.setItemId(d_cursor.getLong(d_cursor.getColumnIndex("_id")));
            childSlideMenuListItem2.add(slideMenuListItemOM);
        }
        try {
            d_cursor.close();
        } catch (Exception e) {
        }

        return childSlideMenuListItem2;
    }

    /**
     * Replaces listDataHeader with a fixed tree: Labels holding Personal (which holds two items)
     * and Manage Labels, then Project and Priority, each holding one manage entry. Only names and
     * colours are set, so every item keeps the default type and id of SlideMenuListItemOM.
     */
    private void prepareListDataTemp() {

        listDataHeader = new ArrayList<SlideMenuListItemOM>();

        SlideMenuListItemOM labels = new SlideMenuListItemOM();
        labels.setName("Labels");
        labels.setColor(Color.parseColor("#FF6543"));

        SlideMenuListItemOM personal = new SlideMenuListItemOM();
        personal.setName("Personal");
        personal.setColor(Color.parseColor("#FF6543"));

        SlideMenuListItemOM dmart = new SlideMenuListItemOM();
        dmart.setName("Dmart");
        dmart.setColor(Color.parseColor("#FF3343"));

        SlideMenuListItemOM creditCard = new SlideMenuListItemOM();
        creditCard.setName("CreditCard");
        creditCard.setColor(Color.parseColor("#FF6532"));

        ArrayList<SlideMenuListItemOM> childSlideMenuListItem = new ArrayList<>();
        childSlideMenuListItem.add(dmart);
        childSlideMenuListItem.add(creditCard);
        personal.setChildItems(childSlideMenuListItem);

        SlideMenuListItemOM manageLabels = new SlideMenuListItemOM();
        manageLabels.setName("Manage Labels");
        manageLabels.setColor(Color.parseColor("#FF6543"));

        ArrayList<SlideMenuListItemOM> childSlideMenuListItem1 = new ArrayList<>();
        childSlideMenuListItem1.add(personal);
        childSlideMenuListItem1.add(manageLabels);
        labels.setChildItems(childSlideMenuListItem1);

        SlideMenuListItemOM project = new SlideMenuListItemOM();
        project.setName("Project");
        project.setColor(Color.parseColor("#FF6543"));

        SlideMenuListItemOM manageProject = new SlideMenuListItemOM();
        manageProject.setName("Manage Projects");
        manageProject.setColor(Color.parseColor("#FF6543"));

        ArrayList<SlideMenuListItemOM> childSlideMenuListItem2 = new ArrayList<>();
        childSlideMenuListItem2.add(manageProject);
        project.setChildItems(childSlideMenuListItem2);

        SlideMenuListItemOM priority = new SlideMenuListItemOM();
        priority.setName("Priority");
        priority.setColor(Color.parseColor("#FF6543"));

        SlideMenuListItemOM managePriority = new SlideMenuListItemOM();
        managePriority.setName("Manage Priority");
        managePriority.setColor(Color.parseColor("#FF6543"));

        ArrayList<SlideMenuListItemOM> priority2 = new ArrayList<>();
        priority2.add(managePriority);
        priority.setChildItems(priority2);

        listDataHeader.add(labels);
        listDataHeader.add(project);
        listDataHeader.add(priority);
    }

    // Update UI method.
    @Override
    protected void onResume() {
        super.onResume();
        hideKeyBoard();
        prepareListData();
        createSlideMenuList();

        TextView email = (TextView) findViewById(R.id.email);
        String accountName = Preferences.getGDriveAccountName(context);
        // A name made only of whitespace is treated as no account, and the field is cleared.
        if (accountName != null && accountName.trim().length() != 0) {
            email.setText(accountName);
        } else {
            email.setText("");
        }
    }

    /**
     * The first back press only closes an open drawer. Otherwise the default back handling runs,
     * and then AdActivity starts when the upgraded flag is false.
     */
    @Override
    public void onBackPressed() {
        // Close the side bar if it is open.
        DrawerLayout drawerLayout = (DrawerLayout)
                findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // Default action if side bar isn't open.
            super.onBackPressed();

            boolean isUpgraded = Preferences.getIsUpgraded(getBaseContext());
            if (!isUpgraded) {
                Intent i = new Intent(getBaseContext(), AdActivity.class);
                startActivity(i);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // putFragment runs first. An exception from it only drops the fragment reference;
            // super.onSaveInstanceState still runs.
            getSupportFragmentManager().putFragment(outState, "mContent", mContent);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }


    /**
     * The toggle is passed configuration changes so it can refresh its icon for the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (toggle != null) {
            toggle.syncState();
        }
    }


    /**
     * Makes the given item the current selection and shows its content. The three manage types get
     * their list fragments and fixed titles. Every other type gets a TasksListView, with the id,
     * name and type passed as strings. For example, a project with id 7 named "Home" produces
     * item_id "7", item_name "Home", item_type set to the project type as text, and the title
     * "Home".
     */
    public void updateView(SlideMenuListItemOM mslideMenuListItemOM) {

        slideMenuListItemOM = mslideMenuListItemOM;
        // The manage checks come first; every other type, including a heading that has no
        // children, falls through to the task list.
        if (mslideMenuListItemOM.getItemType() == Utils.ITEM_TYPE_LABEL_MANAGE) {
            mContent = new LabelsList();

            setTitle(R.string.labels);
            mTitle = getTitle() + "";

        } else if (mslideMenuListItemOM.getItemType() == Utils.ITEM_TYPE_PROJECT_MANAGE) {
            mContent = new ProjectsList();

            setTitle(R.string.projects);
            mTitle = getTitle() + "";

        } else if (mslideMenuListItemOM.getItemType() == Utils.ITEM_TYPE_PRIORITY_MANAGE) {
            mContent = new PriorityList();

            setTitle(R.string.priorities);
            mTitle = getTitle() + "";

        } else {

            Bundle bundle = new Bundle();
            // Each value is turned into a String by concatenation, so a null name becomes the text
            // "null".
            bundle.putString("item_id", mslideMenuListItemOM.getItemId() + "");
            bundle.putString("item_name", mslideMenuListItemOM.getName() + "");
            bundle.putString("item_type", mslideMenuListItemOM.getItemType() + "");

            mContent = new TasksListView();

            setTitle(mslideMenuListItemOM.getName());
            mTitle = getTitle() + "";

            // Arguments are set before the fragment is added by the transaction below.
            mContent.setArguments(bundle);
        }

        // replace removes whatever fragment the container held. commit schedules the change rather
        // than running it at once.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, mContent);
        fragmentTransaction.commit();

        // Closing the drawer here means every selection path, including startup, leaves the drawer
        // shut.
        drawer.closeDrawers();
    }

    /**
     * Clears menu_content and inflates one row per entry in listDataHeader. Second-level entries
     * go into that row's child_content, and third-level entries go into each child's
     * sub_child_content. When the show-sub-task preference is on, every level starts expanded.
     * Otherwise a level starts expanded only if its key is in expandedSideMenuList.
     */
    void createSlideMenuList() {

        boolean autoExpandSlideMenuVal = Preferences.getIsShowSubTask(context);

        LinearLayout menuContent = (LinearLayout) findViewById(R.id.menu_content);
        // Removing the old views first keeps repeated onResume calls from stacking duplicate rows.
        menuContent.removeAllViews();
        for (int i = 0; i < listDataHeader.size(); i++) {
            // Locals are final so the click listeners below can capture this row's own views and
            // item.
            final SlideMenuListItemOM slideMenuListItemOM = listDataHeader.get(i);

            final LinearLayout row = (LinearLayout) LinearLayout.inflate(getBaseContext(), R.layout.slide_menu_list_item, null);
            final RelativeLayout slideMenuHeadingItem = (RelativeLayout) row.findViewById(R.id.heading_item);
            final LinearLayout child_content = (LinearLayout) row.findViewById(R.id.child_content);

            final TextView title = (TextView) row.findViewById(R.id.title);
            final ImageView image = (ImageView) row.findViewById(R.id.icon);
            final ImageView expand_collapse = (ImageView) row.findViewById(R.id.expand_collapse_icon);

            title.setText(slideMenuListItemOM.getName());

            image.setImageResource(getIconResource(slideMenuListItemOM.getItemType()));
            // Clears the previous filter, then tints the icon with the item's colour.
            image.clearColorFilter();
            image.setColorFilter(slideMenuListItemOM.getColor());

            // The expand arrow appears only when there are child entries.
            if (slideMenuListItemOM.getChildItems() != null && slideMenuListItemOM.getChildItems().size() > 0) {
                expand_collapse.setVisibility(View.VISIBLE);
            } else {
                expand_collapse.setVisibility(View.GONE);
            }

            // The item is stored as the view's tag so the listener can read it back from the
            // clicked view.
            slideMenuHeadingItem.setTag(slideMenuListItemOM);
            slideMenuHeadingItem.setBackgroundResource(R.drawable.list_selector_bg);
            slideMenuHeadingItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a heading that has children toggles its child area and adds or
                    // removes its key. Tapping a heading without children opens it, unless its
                    // type is -1. For example, tapping a collapsed Project heading shows its
                    // projects and records the key, so the next rebuild keeps it open.
                    Object tag = v.getTag();
                    if (tag != null) {
                        SlideMenuListItemOM slideMenuListItemOM = (SlideMenuListItemOM) tag;
                        if (slideMenuListItemOM.getChildItems().size() > 0) {
                            if (child_content.isShown()) {
                                child_content.setVisibility(View.GONE);
                                expand_collapse.setImageResource(R.drawable.expander_open);

                                expandedSideMenuList.remove(slideMenuListItemOM.getItemType() + "_" + slideMenuListItemOM.getItemId());
                            } else {
                                child_content.setVisibility(View.VISIBLE);
                                expand_collapse.setImageResource(R.drawable.expander_close);

                                expandedSideMenuList.add(slideMenuListItemOM.getItemType() + "_" + slideMenuListItemOM.getItemId());
                                // Tells the parent this row now has focus, so a scrolling ancestor
                                // can bring the newly expanded row into view.
                                row.getParent().requestChildFocus(row, row);
                            }

                        } else {
                            if (slideMenuListItemOM.getItemType() != -1) {
                                updateView(slideMenuListItemOM);
                            }
                        }
                    }
                }
            });

            // Builds the second level. Each child row is added to this heading's child_content.
            for (int j = 0; j < slideMenuListItemOM.getChildItems().size(); j++) {
                final SlideMenuListItemOM subSlideMenuListItemOM = slideMenuListItemOM.getChildItems().get(j);

                final LinearLayout child_item = (LinearLayout) LinearLayout.inflate(getBaseContext(), R.layout.slide_menu_child_list_item, null);

                final TextView child_title = (TextView) child_item.findViewById(R.id.title);
                final ImageView child_image = (ImageView) child_item.findViewById(R.id.icon);
                final ImageView child_last_image = (ImageView) child_item.findViewById(R.id.expand_collapse_icon);

                child_title.setText(subSlideMenuListItemOM.getName());

                child_image.setImageResource(getIconResource(subSlideMenuListItemOM.getItemType()));
                child_image.clearColorFilter();
                child_image.setColorFilter(subSlideMenuListItemOM.getColor());

                final LinearLayout sub_child_content = (LinearLayout) child_item.findViewById(R.id.child_content);

                if (subSlideMenuListItemOM.getChildItems() != null && subSlideMenuListItemOM.getChildItems().size() > 0) {
                    child_last_image.setVisibility(View.VISIBLE);
                } else {
                    child_last_image.setVisibility(View.GONE);
                }

                // Only the arrow expands or collapses the third level, and it records the child's
                // key the same way headings do.
                child_last_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sub_child_content.isShown()) {
                            sub_child_content.setVisibility(View.GONE);
                            child_last_image.setImageResource(R.drawable.expander_open);

                            expandedSideMenuList.remove(subSlideMenuListItemOM.getItemType() + "_" + subSlideMenuListItemOM.getItemId());
                        } else {
                            sub_child_content.setVisibility(View.VISIBLE);
                            child_last_image.setImageResource(R.drawable.expander_close);

                            expandedSideMenuList.add(subSlideMenuListItemOM.getItemType() + "_" + subSlideMenuListItemOM.getItemId());
                            child_item.getParent().requestChildFocus(child_item, child_item);
                        }
                    }
                });

                child_item.setTag(subSlideMenuListItemOM);
                child_item.setBackgroundResource(R.drawable.list_selector_bg);
                // Tapping the child row itself always opens that item, even when it has sub-items;
                // expanding is left to the arrow.
                child_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag != null) {
                            SlideMenuListItemOM slideMenuListItemOM = (SlideMenuListItemOM) tag;
                            updateView(slideMenuListItemOM);
                        }
                    }
                });


                // Builds the third and last level. Its arrow is always hidden and tapping a row
                // opens that item.
                for (int k = 0; k < subSlideMenuListItemOM.getChildItems().size(); k++) {
                    final SlideMenuListItemOM subSlideMenuListItemOM2 = subSlideMenuListItemOM.getChildItems().get(k);

                    final RelativeLayout sub_child_item = (RelativeLayout) RelativeLayout.inflate(getBaseContext(), R.layout.slide_menu_sub_child_list_item, null);

                    final TextView sub_child_title = (TextView) sub_child_item.findViewById(R.id.title);
                    final ImageView sub_child_image = (ImageView) sub_child_item.findViewById(R.id.icon);
                    final ImageView sub_child_last_image = (ImageView) sub_child_item.findViewById(R.id.expand_collapse_icon);

                    sub_child_title.setText(subSlideMenuListItemOM2.getName());

                    sub_child_image.setImageResource(getIconResource(subSlideMenuListItemOM2.getItemType()));
                    sub_child_image.clearColorFilter();
                    sub_child_image.setColorFilter(subSlideMenuListItemOM2.getColor());

                    sub_child_last_image.setVisibility(View.GONE);

                    sub_child_item.setTag(subSlideMenuListItemOM2);
                    sub_child_item.setBackgroundResource(R.drawable.list_selector_bg);
                    sub_child_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Object tag = v.getTag();
                            if (tag != null) {
                                SlideMenuListItemOM slideMenuListItemOM = (SlideMenuListItemOM) tag;
                                updateView(slideMenuListItemOM);
                            }
                        }
                    });

                    sub_child_content.addView(sub_child_item);
                }

                // Expansion state is applied only after all sub-rows are added, so a collapsed
                // section still contains its rows, ready to be shown.
                if (autoExpandSlideMenuVal) {
                    sub_child_content.setVisibility(View.VISIBLE);
                    child_last_image.setImageResource(R.drawable.expander_close);
                } else {
                    if (expandedSideMenuList.contains(subSlideMenuListItemOM.getItemType() + "_" + subSlideMenuListItemOM.getItemId())) {
                        sub_child_content.setVisibility(View.VISIBLE);
                        child_last_image.setImageResource(R.drawable.expander_close);
                    } else {
                        sub_child_content.setVisibility(View.GONE);
                        child_last_image.setImageResource(R.drawable.expander_open);
                    }
                }

                // Each child is added to the heading row after its own sub-rows and expansion
                // state are set up.
                child_content.addView(child_item);
            }

            // Same rule for the top level: the preference wins, and otherwise the remembered key
            // decides.
            if (autoExpandSlideMenuVal) {
                child_content.setVisibility(View.VISIBLE);
                expand_collapse.setImageResource(R.drawable.expander_close);
            } else {
                if (expandedSideMenuList.contains(slideMenuListItemOM.getItemType() + "_" + slideMenuListItemOM.getItemId())) {
                    child_content.setVisibility(View.VISIBLE);
                    expand_collapse.setImageResource(R.drawable.expander_close);
                } else {
                    child_content.setVisibility(View.GONE);
                    expand_collapse.setImageResource(R.drawable.expander_open);
                }
            }
            menuContent.addView(row);
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE directly to WidgetProvider, with the ids of all its placed
     * instances, so every one of them is asked to refresh.
     */
    void updateWidget() {
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                new ComponentName(getApplication(), WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    /**
     * Maps an item type to a drawable. The three manage types share the settings icon, and the
     * three task-state types share the status icon. Any type not listed, including labels and the
     * no-label entry, keeps the label icon. For example, ITEM_TYPE_NO_PROJECT_ASSIGNED gives the
     * project icon.
     */
    private int getIconResource(int itemType) {
        int Id = R.drawable.label;

        if (itemType == Utils.ITEM_TYPE_PROJECT) {
            Id = R.drawable.project;
        } else if (itemType == Utils.ITEM_TYPE_PRIORITY) {
            Id = R.drawable.priority;
        } else if (itemType == Utils.ITEM_TYPE_CONTACT) {
            Id = R.drawable.contact;
        } else if (itemType == Utils.ITEM_TYPE_COMMENT) {
            Id = R.drawable.comments;
        } else if (itemType == Utils.ITEM_TYPE_LABEL_MANAGE) {
            Id = R.drawable.settings;
        } else if (itemType == Utils.ITEM_TYPE_PROJECT_MANAGE) {
            Id = R.drawable.settings;
        } else if (itemType == Utils.ITEM_TYPE_PRIORITY_MANAGE) {
            Id = R.drawable.settings;
        } else if (itemType == Utils.ITEM_TYPE_NO_PROJECT_ASSIGNED) {
            Id = R.drawable.project;
        } else if (itemType == Utils.ITEM_TYPE_NO_PRIORITY_ASSIGNED) {
            Id = R.drawable.priority;
        } else if (itemType == Utils.ITEM_TYPE_TODAY) {
            Id = R.drawable.today;
        } else if (itemType == Utils.ITEM_TYPE_TOMORROW) {
            Id = R.drawable.tomorrow;
        } else if (itemType == Utils.ITEM_TYPE_NEXT_7_DAYS) {
            Id = R.drawable.next_seven_days;
        } else if (itemType == Utils.ITEM_TYPE_COMPLETED_TASK) {
            Id = R.drawable.status;
        } else if (itemType == Utils.ITEM_TYPE_INCOMPLETE_TASK) {
            Id = R.drawable.status;
        } else if (itemType == Utils.ITEM_TYPE_NOT_STARTED_TASK) {
            Id = R.drawable.status;
        } else if (itemType == Utils.ITEM_TYPE_NO_DATES) {
            Id = R.drawable.no_dates;
        } else if (itemType == Utils.ITEM_TYPE_STARRED) {
            Id = R.drawable.star;
        } else if (itemType == Utils.ITEM_TYPE_OVERDUE) {
            Id = R.drawable.overdue;
        }
        return Id;
    }
}
