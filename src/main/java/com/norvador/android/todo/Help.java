/*
 * Shows an eleven-page help guide one page at a time, with Previous and Next buttons that step
 * through pages 0 to 10 and wrap around at both ends. The index field is the only state. The
 * button handlers change it, then call loadContent, which reads it to fill the page heading from a
 * string resource and the body from inline HTML, and then scrolls back to the top. The toolbar's
 * Up arrow closes the activity.
 */
package com.norvador.android.todo;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Help extends AppCompatActivity {

    TextView title;
    /**
     * Number of the page on screen, kept between 0 and 10 by the two click handlers. It starts at
     * 0, so the app introduction shows first. It is not written to or read from the saved instance
     * state, so a recreated activity starts again at page 0.
     */
    int index = 0;
    /**
     * Buttons that move one page back or forward; their listeners are attached at the end of
     * onCreate.
     */
    Button previous, next;
    /**
     * Outer scroller that holds the page body; loadContent scrolls it back to the top on every
     * page change.
     */
    ScrollView scrollView;
    /**
     * Page heading and page body, written by loadContent on every page change.
     */
    TextView moduleName, content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        // The toolbar must be installed as the support action bar before the getSupportActionBar
        // calls below, because they configure it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The activity title is fixed for every page; the changing page heading goes in moduleName
        // instead.
        setTitle(R.string.help_title);

        // Shows the Up arrow. Tapping it arrives in onOptionsItemSelected as android.R.id.home,
        // which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        // All views must be looked up before loadContent runs, because it writes to moduleName,
        // content and scrollView.
        previous = (Button) findViewById(R.id.previous);
        next = (Button) findViewById(R.id.next);
        scrollView = (ScrollView) findViewById(R.id.ScrollView);

        // The page heading view is found under the layout id monthYear.
        moduleName = (TextView) findViewById(R.id.monthYear);
        content = (TextView) findViewById(R.id.help_content);

        // Shows page 0 before any button has been pressed.
        loadContent();

        previous.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Stepping back from page 0 gives -1, which wraps to the last page, 10.
                index--;
                if (index < 0) {
                    index = 10;
                }
                loadContent();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Stepping forward from page 10 gives 11, which wraps to 0, so the pages form a
                // loop in both directions.
                index++;
                if (index > 10) {
                    index = 0;
                }
                loadContent();
            }

        });

    }

    /**
     * Fills the screen for the current index. Each case sets the heading from a string resource
     * and parses the body with Html.fromHtml, so the b, i and br tags become bold, italic and line
     * breaks. The method is called once from onCreate and again after every button press.
     */
    void loadContent() {

        // There is no default branch, so an index outside 0 to 10 would leave the previous page's
        // text on screen. The click handlers keep index inside that range.
        switch (index) {

            // Page 0 introduces the app, under the app name as its heading.
            case 0:
                moduleName.setText(R.string.app_name);
                content.setText(Html.fromHtml("Its quite natural that we people forget important meetings, appointments, promises, shopping list and so on. Here is the solution - ToDo" +
                        "<br/><br/>ToDo app is a user friendly todo and task management app. No matter who you are and what you do - you will be better organized!" +
                        "<br/><br/>ToDo App keeps your life simply organized.It gives you a quick and  simple task adding and editing experience." +
                        "<br/><br/>ToDo provide beautiful UI which always contain all what your need in one touch.<br/><br/>"));
                break;

            // Page 1 covers adding, editing, deleting and completing single tasks.
            case 1:
                moduleName.setText(R.string.tasks);
                content.setText(Html.fromHtml("<b>Add Task:</b> Click on Add button in Home Screen. " +
                        "Enter Title, necessary details and click on save button. You can use Templates option to use template." +
                        "<br/><br/> <b>Edit Account:</b> To edit a task, click on the task, " +
                        "click on edit, modify the necessary change and click on save button." +
                        "<br/><br/> <b>Delete Account:</b> To delete a task," +
                        " click on the task you want to delete, you will get option to delete. " +
                        "Click on delete and the task will be deleted." +
                        "<br/><br/><b>Mark Completed:</b> Click on the task, you will get the option 'Mark as Completed'.<br/><br/>"));
                break;

            // Page 2 covers recurring tasks: the list of repeat intervals, how to create, edit and
            // delete them, and how to turn an existing task into a recurring one.
            case 2:
                moduleName.setText(R.string.recursive_tasks);
                content.setText(Html.fromHtml("You can repeat a task : Weekly, 2 Weeks, 3 Weeks, 4 Weeks, 5 Weeks, 6 Weeks, 7 Weeks, 8 Weeks, 30 days, Monthly, 2 Months, 3 Months, 6 Months, Yearly." +
                        "<br/><br/> By defaut current month is selected.<br/>Click on buttons with month name to change month." +
                        "<br/><br/><b>Create Recurrent  Task:</b> To create a recurrent bill, click on Add button in recurrent tasks screen. Enter all the details and click Save button. " +
                        "End date is the last date of recurrent bill. You can use Templates option to use template. " +
                        "<br/><br/><b>Edit Recurrent Task:</b> Click on the recurrent task, click edit, perform changes and click save button. " +
                        "<br/><br/><b>Delete Recurrent Task:</b> Click on the task, you will get option to delete. " +
                        "Click on delete, read alert message and click ok button. Task will be deleted.<br/><br/>" +
                        " <b>Make Task Recurrent:</b> Click on Task you want to make recurrent, click Edit Option. In Edit Screen click for more options button, select 'Make Recurrent Task' option. " +
                        "Make changes if needed in recurrent task screen and click Save button.<br/><br/> "));
                break;


            // Page 3 covers templates: creating, editing and deleting them, and saving a task as a
            // template.
            case 3:
                moduleName.setText(R.string.templates);
                content.setText(Html.fromHtml("Templates helps you not to enter same details again and again. Create a template and use it again and again while adding task using templates option provided." +
                        "<br/><br/><b>Add Template:</b>  To create template click on Add button provided in Templates screen. " +
                        "Enter necessary details and click on Save button. " +
                        "<br/><br/><b>Edit Template:</b>  To edit a template, click on the template you want to edit in templates list and click Edit option. " +
                        "Modify details and click on Save button. " +
                        "<br/><br/><b>Delete Template:</b> To delete a template, click on the template you want to edit in templates list and click Delete option." +
                        "<br/><br/> <b>Make Task as Template:</b> Click on Task you want to make template, click Edit Option. " +
                        "In Edit Screen click for more options button, select 'Make Template' option. " +
                        "Make changes if needed in templates screen and click Save button." +
                        "<br/><br/> "));
                break;


            // Page 4 covers labels: managing them from the slide menu, parent labels, and viewing
            // the tasks that carry a label.
            case 4:
                moduleName.setText(R.string.labels);
                content.setText(Html.fromHtml("Label helps you to specify the type of the task. " +
                        "Create a label and use it while adding task. By default some labels are provided." +
                        "<br/><br/><b>Create Label:</b> Open SlideMenu, expand labels list and click on 'Manage Labels' option. Click Add button. Enter name, select category color," +
                        " select parent label and click on save button." +
                        "<br/><br/><b>Edit Category:</b> Open SlideMenu, expand labels list and click on 'Manage Labels' option. " +
                        "Click on the label you want to edit, click on edit. Modify details and click on save button." +
                        "<br/><br/><b>Delete Category:</b>  Open SlideMenu, expand labels list and click on 'Manage Labels' option. " +
                        "Click on the label you want to delete. You will get option to delete the label. Click on delete and the label will be deleted. " +
                        "<br/><br/><b>Label Tasks:</b> Open SlideMenu, expand labels list  and select a label. List of all parent tasks with label will be displayed.<br/>" +
                        "To view parent and child tasks with label, Open SlideMenu, expand labels list click on 'Manage Labels' option. Click on the label and you will get the option 'View Tasks'.<br/><br/>" +
                        " You can also export tasks."));
                break;

            // Page 5 follows the same structure as the labels page, for projects.
            case 5:
                moduleName.setText(R.string.projects);
                content.setText(Html.fromHtml("Project helps you to specify the type of the task. " +
                        "Create a project and use it while adding task. By default some projects are provided." +
                        "<br/><br/><b>Create Project:</b> Open SlideMenu, expand projects list and click on 'Manage Projects' option. Click Add button. Enter name, select category color," +
                        " select parent project and click on save button." +
                        "<br/><br/><b>Edit Category:</b> Open SlideMenu, expand projects list and click on 'Manage Projects' option. " +
                        "Click on the project you want to edit, click on edit. Modify details and click on save button." +
                        "<br/><br/><b>Delete Category:</b>  Open SlideMenu, expand projects list and click on 'Manage Projects' option. " +
                        "Click on the project you want to delete. You will get option to delete the project. Click on delete and the project will be deleted. " +
                        "<br/><br/><b>Project Tasks:</b> Open SlideMenu, expand projects list  and select a project. List of all parent tasks with project will be displayed.<br/>" +
                        "To view parent and child tasks with project, Open SlideMenu, expand projects list click on 'Manage Projects' option. Click on the project and you will get the option 'View Tasks'.<br/><br/>" +
                        " You can also export tasks."));
                break;

            // Page 6 follows the same structure for priorities. Its last section reaches tasks
            // only through the Manage Priorities screen.
            case 6:
                moduleName.setText(R.string.priorities);
                content.setText(Html.fromHtml("Priority helps you to specify the type of the task. " +
                        "Create a priority and use it while adding task. By default some priorities are provided." +
                        "<br/><br/><b>Create Priority:</b> Open SlideMenu, expand priorities list and click on 'Manage Priorities' option. Click Add button. Enter name, select category color," +
                        " select parent priority and click on save button." +
                        "<br/><br/><b>Edit Category:</b> Open SlideMenu, expand priorities list and click on 'Manage Priorities' option. " +
                        "Click on the priority you want to edit, click on edit. Modify details and click on save button." +
                        "<br/><br/><b>Delete Category:</b>  Open SlideMenu, expand priorities list and click on 'Manage Priorities' option. " +
                        "Click on the priority you want to delete. You will get option to delete the priority. Click on delete and the priority will be deleted. " +
                        "<br/><br/><b>Priority Tasks:</b> Open SlideMenu, expand priorities list and click on 'Manage Priorities' option." +
                        " Click on the priority and you will get the option 'View Tasks'.<br/><br/>" +
                        " You can also export tasks."));
                break;

            // Page 7 covers contacts: adding one or importing from phone contacts, editing,
            // deleting, and viewing a contact's tasks.
            case 7:
                moduleName.setText(R.string.contacts);
                content.setText(Html.fromHtml("Contacts helps you to specify the name of the person or a company to whom task is related. " +
                        "<br/><br/><b>Create Contact:</b>Click on Add button in Contacts List Screen. " +
                        "Select option 'Add New Contact', enter contact name and click on save button. " +
                        "You can also import from phone contacts by selecting 'Import from Contacts' option instead of 'Add New Contact'." +
                        "<br/><br/><b>Edit Contact:</b> Click on the contact you want to edit in Contacts list. Select Edit option." +
                        "Modify details and click on save button." +
                        "<br/><br/><b>Delete Contact:</b>Click the contact you want to delete ," +
                        " you will get option to delete the contact. Click on delete and the contact will be deleted. " +
                        "<br/><br/><b>Contact Tasks:</b> Click on the contact and you will get the option 'View Tasks'. <br/><br/>" +
                        " You can also export tasks."));
                break;

            // Page 8 is the longest page. It walks through the settings screen: sync, reminders,
            // sorting, display options, password protection, export, import and SD card backup and
            // restore.
            case 8:
                moduleName.setText(R.string.menu_preferences);
                content.setText(Html.fromHtml("<b>GDrive Sync:</b> App allows you to sync data with google drive. Click on this option to start sync." +
                        "<br/><br/><b>Reminder:</b> Enable/Disable reminder option." +
                        "<br/><br/><b>Reminder View:</b> App supports two types of reminder views. Change reminder view by using this." +
                        "<br/><br/><b>Snooze Interval:</b> Allows to set Snooze Interval." +
                        "<br/><br/><b>Sort Tasks:</b> Sort tasks by using this." +
                        "<br/><br/><b>Home Screen:</b> Change Default Home Screen using this." +
                        "<br/><br/><b>Hide Completed Tasks:</b> Set this option to hide completed tasks in the app." +
                        "<br/><br/><b>Show Task Description in List:</b> Set this option to show task description in  tasks list." +
                        "<br/><br/><b>Always Show Sub Items:</b> Set this option to expand list always." +
                        "<br/><br/><b>Customize Slide Menu:</b> Enable/Disable items to be shown in Slide Menu. " +
                        "<br/><br/><b>Customize Tasks:</b> Enable/Disable task fields. " +
                        "<br/><br/><b>Password Protection:</b>  " +
                        "<br/><br/><i>Add Password:</i> Click on 'Password Protection' in Settings. Enter New Passsword and Confirm Password. Enter hint if you want and click on 'Set Password' button. Hint will be displayed when you enter wrong password. " +
                        "<br/><br/><i>Update Password:</i>  Click on 'Password Protection' in Settings. Enter present Password, New Passsword and Confirm Password. Enter hint if you want and click on 'Update' button. Hint will be displayed when you enter wrong password. " +
                        "<br/><br/><i>Remove Password:</i> Click on 'Password Protection' in Settings. Enter present Password and click on 'Disable' button. " +
                        "<br/><br/><b>Export:</b> Tasks can be saved to a file on sd card. You can export in two different file formats: " +
                        "<br/>1. HTML " +
                        "<br/>2. CSV " +
                        "<br/>3. Excel" +
                        "<br/><br/><b>Import Excel:</b> Tasks can be imported from an excel file. Click on Sample button for generating sample import file." +
                        "<br/><br/><b>SD Card</b><br/><br/><i>Backup:</i> A backup file will be created in app folder" +
                        "<br/><br/><i>Restore:</i> Restores data, if a backup file exists in app folder." +
                        "<br/><br/> "));
                break;

            // Page 9 describes the home screen widgets.
            case 9:
                moduleName.setText(R.string.widget);
                content.setText(Html.fromHtml("3 wigets are provides<br/><br/>" +
                        "<b>Overview:</b>\n Displays overdue, under progress and not started tasks count ." +
                        "<br/><br/><b>Quick Add:</b>\n Provides add tasks button to add quickly.<br/><br/>"));
                break;

            // Page 10, the last one, explains Google Drive sync. Devices are synced one after the
            // other, and data is updated only where the last modified date is greater.
            case 10:
                moduleName.setText(R.string.gdrive_sync_title);
                content.setText(Html.fromHtml("ToDo  supports Google Drive sync<br/><br/>" +
                        "If you want to transfer data from Device A to Device B." +
                        " First you need to sync Device A and then sync Device B.<br/>" +
                        "<br/>Last Modified Date plays major role in sync. Data will be updated only if last" +
                        " modified date is greater."));
                break;

        }

        // Both the outer scroller and the text view are reset so each new page starts at its top
        // rather than at the previous page's scroll offset.
        scrollView.scrollTo(0, 0);
        content.scrollTo(0, 0);

    }

    /**
     * Adds no items of its own and simply delegates, so the toolbar shows only the Up arrow set up
     * in onCreate.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The Up arrow closes the help screen and the method returns true to mark the tap as handled.
     * Any other item id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
