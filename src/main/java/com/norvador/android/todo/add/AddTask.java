/*
 * Shows a screen for creating a new task or editing an existing one, and saves it through the
 * app's content provider. The task being edited lives in the member fields (ids, date parts,
 * location, price, icon name, picture). The row views only mirror those fields: each row's click
 * opens a dialog that writes the fields and then calls the matching update method to redraw the
 * row. When the FAB is tapped, saveTask copies every field into ContentValues, inserts or updates
 * the task row, refreshes alarms and widgets, and finishes. The activity also edits the contacts
 * and comments tables, and loads pictures through camera or gallery followed by a crop step.
 * Templates and pictures come back through onActivityResult, and deletion can also handle the
 * task's direct sub-tasks.
 */
package com.norvador.android.todo.add;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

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
import com.norvador.android.todo.TasksListView;
import com.norvador.android.todo.TemplatesList;
import com.norvador.android.todo.Utils;
import com.norvador.android.todo.ZoomImageView;
import com.norvador.android.todo.adapter.CommentsExpandableListAdapter;
import com.norvador.android.todo.adapter.ContactsExpandableListAdapter;
import com.norvador.android.todo.adapter.IconsGridListAdapter;
import com.norvador.android.todo.adapter.LabelExpandableListAdapter;
import com.norvador.android.todo.adapter.SimpleArrayAdapterColorList;
import com.norvador.android.todo.adapter.SlideMenuListItemOM;
import com.norvador.android.todo.db.CommentOM;
import com.norvador.android.todo.db.ContactOM;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.LabelOM;
import com.norvador.android.todo.db.PriorityOM;
import com.norvador.android.todo.db.ProjectOM;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.db.TemplateOM;
import com.norvador.android.todo.widgets.WidgetProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Nothing in this class reads the task back from the views when saving, so the fields must be kept
 * in step with whatever each dialog shows.
 */
public class AddTask extends AppCompatActivity {
    /**
     * Starts at 0 and is otherwise one of the three Utils task-state constants, written by
     * showStatusList, onCreate or loadTemplate; saveTask stores it unchanged and also copies it to
     * sub-tasks when it equals the completed constant.
     */
    int status = 0 ;
    /**
     * Compared only against Utils.TASK_STARRED_YES when loaded, so any other stored value is
     * displayed and kept as not starred.
     */
    int starred = 0 ; 
    /**
     * Row id of the task being edited; it stays 0 for a new task, and the comment queries, the
     * parent exclusion and the menu actions all use it as the task key.
     */
    long Id =0; 
    /**
     * A value of 0 means nothing is selected; each chooser's clear button sets it back to 0, and
     * saveTask writes it as is.
     */
    long projectId = 0 ;
    long labelId = 0 ;
    long priorityId = 0 ;
    long parentId = 0 ;
    /**
     * Refers to a row in the app's own ContactOM table, not to the platform address book; picked
     * phone contacts are first copied into that table to get this id.
     */
    long contactId = 0 ;
    String quantityUnits = "" ;
    /**
     * The latitude string doubles as the "has location" flag: an empty trimmed value means no
     * location for the icon tint and for showLocationOptions.
     */
    String locationLat = "" ; 
    String locationLong = "" ;
    String locationName = "" ;
    String quantity  = "" ;
    /**
     * -1 marks "no amount". Any value above -1, including 0 and small negatives such as -0.5,
     * counts as set in updatePriceView and showPriceDialog.
     */
    double amount = -1;
    /**
     * Set to true only when onCreate finds a live row for the "_id" extra. It decides update
     * versus insert in saveTask, shows the share, delete, recurrent and template menu items, and
     * shows the comments row.
     */
    boolean is_update = false ;
    /**
     * The due date and time are stored as separate parts. Month is zero-based as DatePicker
     * reports it (January is 0), and dueYear 0 means no due date to updateDueDate, saveTask and
     * the share text.
     */
    int dueHours = 0; 
    int dueMins = 0 ; 
    int dueDay = 0; 
    int dueMonth = 0; 
    int dueYear  = 0; 
    /**
     * Same layout as the due-date parts: a zero-based month, and a year of 0 meaning no reminder.
     */
    int reminderHours = 0; 
    int reminderMins = 0 ; 
    int reminderDay = 0; 
    int reminderMonth = 0; 
    int reminderYear  = 0; 
    /**
     * Holds the name of a drawable resource, resolved at display time with getIdentifier;
     * updateIcon turns an empty or null name into icon_no_icon before it is saved.
     */
    String iconName = "" ; 

    Toolbar toolbar ;
    Context context;
    ImageView icon ; 
    TextView iconView ; 
    String packageName;

    EditText title ;
    EditText description ;
    ImageView statusIcon ; 
    TextView statusView ;
    ImageView projectIcon ;
    TextView projectView ;
    ImageView labelIcon ;
    TextView labelView ;
    ImageView priorityIcon ;
    TextView priorityView ;
    ImageView due_dateIcon ;
    TextView dueDateView ;
    ImageView parentIcon ;
    TextView parentView ;
    ImageView reminderIcon ;
    TextView reminderView ;
    ImageView locationIcon ;
    TextView locationView ;
    ImageView contactIcon ;
    TextView contactView ;
    ImageView starredIcon ;
    TextView starredView ;
    ImageView priceIcon ;
    TextView priceView ;
    ImageView commentsIcon ;
    TextView commentsView ;
    ImageView imageIcon ;
    TextView imageIconView ;


    /**
     * Each row of the form has a clickable layout, an icon tinted when the row has a value, and a
     * text view, all found in onCreate.
     */
    RelativeLayout iconLayout ;
    RelativeLayout statusLayout ;
    RelativeLayout projectLayout ;
    RelativeLayout labelLayout ;
    RelativeLayout priorityLayout ;
    RelativeLayout due_dateLayout ;
    RelativeLayout parentLayout ;
    RelativeLayout reminderLayout ;
    RelativeLayout locationLayout ;
    RelativeLayout contactLayout ;
    RelativeLayout starredLayout ;
    RelativeLayout priceLayout ;
    RelativeLayout commentsLayout ;
    RelativeLayout imageLayout ;
    /**
     * The attached picture held in memory; null means no attachment. saveTask turns it into PNG
     * bytes for the image_one column.
     */
    Bitmap profilePicData =null;
    /**
     * Request codes passed to startActivityForResult; onActivityResult relies on them differing
     * from each other, from SELECT_CONTACT_REQUEST_CODE and from Utils.TEMPLATE_REQUEST.
     */
    final int CAMERA_CAPTURE = 1, GALLERY_PICTURE = 2;
    /**
     * The camera URI is kept between the capture result and the crop result so the image can be
     * deleted from the media store after cropping or on cancel.
     */
    private Uri camPicUri = null, galleryPicUri = null;
    final int PIC_CROP_CAMERA  =3 ;
    final int PIC_CROP_GALLERY  =4 ;
    /**
     * When true, cropPic asks the crop activity for a 256 by 256 output; the checkbox in the
     * attachment dialog toggles it.
     */
    boolean isLowResolutionCrop =true;

    /**
     * Kept as a field so showAttachmentDialog can close the open copy before building a new one.
     */
    Dialog attachmentDialog;

    /**
     * Column lists for the app's contacts and comments tables, shared by the list dialogs, the
     * onCreate lookup and updateNumberOfComments.
     */
    final String[] CONTACT_PROJECTION = new String[]{"_id", "fname", "lname", "contact", "emails", "is_deleted"};
    final String[] COMMENT_PROJECTION = new String[]{"_id", "task_id", "comment_date", "comment", "is_deleted"};
    /**
     * Held as fields so the public editContact, deleteContact, editComment and deleteComment can
     * close the list that is currently on screen.
     */
    Dialog commentsDialog = null;
    Dialog contactsDialog = null;

    /**
     * Picker changes are written straight into the due fields as they happen; the dialog's OK
     * button then only fills a missing date and redraws the row.
     */
    DatePicker.OnDateChangedListener dueDateListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
            dueYear = year;
            dueMonth = month;
            dueDay = day;
        }
    };
    /**
     * Receives the 24-hour hour from TimePicker, so dueHours ranges from 0 to 23.
     */
    TimePicker.OnTimeChangedListener dueTimeListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            dueHours = hourOfDay;
            dueMins  = minute;
        }
    };

    /**
     * Reminder counterparts of the due-date listeners, attached by showReminderDialog.
     */
    DatePicker.OnDateChangedListener reminderDateListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
            reminderYear = year;
            reminderMonth = month;
            reminderDay = day;
        }
    };
    TimePicker.OnTimeChangedListener reminderTimeListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            reminderHours = hourOfDay;
            reminderMins  = minute;
        }
    };

    /**
     * Cached in onCreate for the getIdentifier lookups in showIconsList and updateIcon.
     */
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_task);
        Intent intent = getIntent();
        // A caller that sends no data URI gets the task table URI, which onCreateOptionsMenu uses
        // to build its alternative-action intent.
        if (intent.getData()==null) {
            intent.setData(TaskOM.CONTENT_URI);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar_2);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected as a plain finish, so leaving that way
        // discards unsaved changes.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.tasks);

        title = (EditText) findViewById(R.id.task_title);
        description = (EditText) findViewById(R.id.task_desc);
 
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The FAB is the only save path; saveTask validates the title and finishes the activity
        // itself.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTask(); 
            }
        });

        // The activity itself serves as the context for dialogs, preferences and the keyboard
        // manager used throughout the class.
        context = this;
        resources = getResources();
        packageName = getPackageName();
        iconView= (TextView)findViewById(R.id.icon_text) ; 
        statusView= (TextView)findViewById(R.id.status) ; 
        projectView= (TextView)findViewById(R.id.project) ; 
        labelView= (TextView)findViewById(R.id.label) ; 
        priorityView= (TextView)findViewById(R.id.priority) ; 
        dueDateView= (TextView)findViewById(R.id.date) ; 
        parentView= (TextView)findViewById(R.id.parent) ; 
        reminderView= (TextView)findViewById(R.id.reminder) ; 
        locationView= (TextView)findViewById(R.id.location) ; 
        contactView= (TextView)findViewById(R.id.contact) ; 
        starredView= (TextView)findViewById(R.id.starred) ; 
        priceView= (TextView)findViewById(R.id.price) ; 
        commentsView= (TextView)findViewById(R.id.comments) ; 
        imageIconView= (TextView)findViewById(R.id.images) ; 


        icon= (ImageView)findViewById(R.id.icon_img) ;
        statusIcon= (ImageView)findViewById(R.id.status_icon) ;
        projectIcon= (ImageView)findViewById(R.id.project_icon) ;
        labelIcon= (ImageView)findViewById(R.id.label_icon) ;
        priorityIcon= (ImageView)findViewById(R.id.priority_icon) ;
        due_dateIcon= (ImageView)findViewById(R.id.date_icon) ;
        parentIcon= (ImageView)findViewById(R.id.parent_icon) ;
        reminderIcon= (ImageView)findViewById(R.id.reminder_icon) ;
        locationIcon= (ImageView)findViewById(R.id.location_icon) ;
        contactIcon= (ImageView)findViewById(R.id.contact_icon) ;
        starredIcon= (ImageView)findViewById(R.id.starred_icon) ;
        priceIcon= (ImageView)findViewById(R.id.price_icon) ;
        commentsIcon= (ImageView)findViewById(R.id.comments_icon) ;
        imageIcon= (ImageView)findViewById(R.id.images_icon) ;
        
        iconLayout = (RelativeLayout)findViewById(R.id.icon_layout);
        statusLayout = (RelativeLayout)findViewById(R.id.status_layout);
        projectLayout = (RelativeLayout)findViewById(R.id.project_layout);
        labelLayout = (RelativeLayout)findViewById(R.id.label_layout);
        priorityLayout = (RelativeLayout)findViewById(R.id.priority_layout);
        due_dateLayout = (RelativeLayout)findViewById(R.id.date_layout);
        parentLayout = (RelativeLayout)findViewById(R.id.parent_layout);
        reminderLayout = (RelativeLayout)findViewById(R.id.reminder_layout);
        locationLayout = (RelativeLayout)findViewById(R.id.location_layout);
        contactLayout = (RelativeLayout)findViewById(R.id.contact_layout);
        starredLayout = (RelativeLayout)findViewById(R.id.starred_layout);
        priceLayout = (RelativeLayout)findViewById(R.id.price_layout);
        commentsLayout = (RelativeLayout)findViewById(R.id.comments_layout);
        imageLayout = (RelativeLayout)findViewById(R.id.images_layout);

        ((TextView)findViewById(R.id.last_edit_date)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.attachment_border)).setVisibility(View.VISIBLE);

            // Each row opens its own chooser. The image row's listener is attached further down,
            // after the attachment state is known.
            iconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showIconsList();
                }
            });
            statusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showStatusList();
                }
            });
            projectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProjectsList();
                }
            });
            labelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLabelsList();
                }
            });
            priorityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPrioritiesList();
                }
            });
            due_dateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDueDateDialog();
                }
            });
            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showParentsList();
                }
            });
            reminderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showReminderDialog();
                }
            });
            locationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLocationOptions();
                }
            });
            contactLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showContactsList();
                }
            });
            starredLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showStarredOptions();
                }
            });
            priceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPriceDialog();
                }
            });
            commentsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCommentsDialog();
                }
            });

        // A new task starts with the date and time reported by a no-argument DateSerializer. The
        // edit branch replaces these parts, or clears them when the stored task has no date.
        DateSerializer dueDate = new DateSerializer();
        dueDay = dueDate.getDay();
        dueMonth  = dueDate.getMonth();
        dueYear  = dueDate.getYear();
        dueHours = dueDate.getHours();
        dueMins  = dueDate.getMinutes();

        // Edit mode: the id arrives as a string extra, and the task is loaded only if its row is
        // not marked deleted.
        if (intent.hasExtra("_id")){
            String id = getIntent().getStringExtra("_id");
            // The id is bound through the "?" placeholder rather than concatenated into the
            // clause, unlike the related-row lookups below.
            String whereCls = " ( is_mark_deleted IS NULL  OR is_mark_deleted != "+Utils.IS_DELETED+" ) " +
                    " "
                    + " AND _id = ?";
            Cursor data = getContentResolver().query(TaskOM.CONTENT_URI, TasksListView.PROJECTION, whereCls, new String[]{id}, null);
            // When no row matches, is_update stays false and the screen behaves like a new task,
            // even though an id was passed.
            if (data.getCount() > 0) {
                data.moveToFirst();
                is_update = true;
                Id = data.getLong(data.getColumnIndex("_id"));
                Log.i("Tag","ID:"+Id);
                title.setText(data.getString(data.getColumnIndex("title"))) ;
                description.setText(data.getString(data.getColumnIndex("description"))) ;
                iconName = data.getString(data.getColumnIndex("icon"));
                status = data.getInt(data.getColumnIndex("status"));
                // A status outside the three known constants leaves the status row with its layout
                // text and icon unchanged.
                if (status == Utils.TASK_STATE_NOT_STARTED){
                    statusIcon.clearColorFilter();
                    statusView.setText(R.string.status_not_started);
                }else if (status == Utils.TASK_STATE_UNDER_PROGRESS){
                    statusIcon.setColorFilter(Utils.TASK_STATE_UNDER_PROGRESS_COLOR);
                    statusView.setText(R.string.status_under_progress);
                }else if (status == Utils.TASK_STATE_COMPLETED){
                    statusIcon.setColorFilter(Utils.TASK_STATE_COMPLETED_COLOR);
                    statusView.setText(R.string.status_completed);
                }
                // Project, label, priority, parent and contact each repeat the same pattern: read
                // the stored id, query that one row, and show its name and colour. When no row
                // matches, the view keeps its layout text, but the id is still kept and saved
                // back.
                projectId = data.getLong(data.getColumnIndex("project_id"));
                String wh = "_id = "+projectId;
                Cursor projects = getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, wh, null, "name ASC");
                if (projects.getCount()>0){
                    projects.moveToPosition(0);
                    projectView.setText(projects.getString(projects.getColumnIndex("name")));
                    projectIcon.setColorFilter(projects.getInt(projects.getColumnIndex("color")));
                }
                try {
                    projects.close();
                }catch (Exception e){

                }

                labelId = data.getLong(data.getColumnIndex("label_id"));
                wh = "_id = "+labelId;
                Cursor labels = getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, wh, null, "name ASC");
                if (labels.getCount()>0){
                    labels.moveToPosition(0);
                    labelView.setText(labels.getString(labels.getColumnIndex("name")));
                    labelIcon.setColorFilter(labels.getInt(labels.getColumnIndex("color")));
                }
                try {
                    labels.close();
                }catch (Exception e){

                }

                priorityId = data.getLong(data.getColumnIndex("priority_id"));
                wh = "_id = "+priorityId;
                Cursor priorities = getContentResolver().query(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, wh, null, "name ASC");
                if (priorities.getCount()>0){
                    priorities.moveToPosition(0);
                    priorityView.setText(priorities.getString(priorities.getColumnIndex("name")));
                    priorityIcon.setColorFilter(priorities.getInt(priorities.getColumnIndex("color")));
                }
                try {
                    priorities.close();
                }catch (Exception e){

                }

                // A stored task_date of 0 or less means no due date, so all five parts are zeroed
                // and updateDueDate will show the "no due date" text.
                long taskDate = data.getLong(data.getColumnIndex("task_date"));
                if (taskDate > 0 ) {
                    DateSerializer date = new DateSerializer(taskDate);
                    dueDay = date.getDay();
                    dueMonth = date.getMonth();
                    dueYear = date.getYear();
                    dueHours = date.getHours();
                    dueMins = date.getMinutes();
                }else{
                    dueDay = 0;
                    dueMonth  = 0;
                    dueYear  = 0;
                    dueHours = 0;
                    dueMins  = 0;
                }
                // A parent is shown with the fixed Utils.PARENT_SELECTED_COLOR tint rather than a
                // colour read from the parent row.
                parentId = data.getLong(data.getColumnIndex("parent_task_id"));
                wh = "_id = "+parentId;
                Cursor parents = getContentResolver().query(TaskOM.CONTENT_URI, TasksListView.PROJECTION, wh, null, null);
                if (parents.getCount()>0){
                    parents.moveToPosition(0);
                    parentView.setText(parents.getString(parents.getColumnIndex("title")));
                    parentIcon.setColorFilter(Utils.PARENT_SELECTED_COLOR);
                }
                try {
                    parents.close();
                }catch (Exception e){

                }

                // Only a positive stored reminder is unpacked and shown; otherwise the reminder
                // parts keep their initial zeros.
                long reminderDate = data.getLong(data.getColumnIndex("reminder_date"));
                if (reminderDate > 0){
                    DateSerializer date = new DateSerializer(reminderDate);
                    reminderDay = date.getDay();
                    reminderMonth  = date.getMonth();
                    reminderYear  = date.getYear();
                    reminderHours = date.getHours();
                    reminderMins  = date.getMinutes();
                    updateReminderDate();
                }

                // A null or blank name shows the "no location" text, but the raw value, which may
                // be null, is still kept in locationName.
                locationName = data.getString(data.getColumnIndex("location_name"));
                if (locationName==null || locationName.trim().length()==0){
                    locationView.setText(R.string.no_location);
                }else{
                    locationView.setText(locationName);
                }

                locationLat = data.getString(data.getColumnIndex("loc_lat"));
                locationLong = data.getString(data.getColumnIndex("loc_long"));
                // The tint follows the latitude rather than the name, matching the check in
                // showLocationOptions.
                if (locationLat.trim().length()>0){
                    locationIcon.setColorFilter(Utils.LOCATION_SELECTED_COLOR);
                }else{
                    locationIcon.clearColorFilter();
                }
                // The contact row shows only the fname column of the app's contact record.
                contactId = data.getLong(data.getColumnIndex("contact_id"));
                wh = "_id = "+contactId;
                Cursor contacts = getContentResolver().query(ContactOM.CONTENT_URI, CONTACT_PROJECTION, wh, null, "fname ASC ");
                if (contacts.getCount()>0){
                    contacts.moveToPosition(0);
                    contactView.setText(contacts.getString(contacts.getColumnIndex("fname")));
                }
                // The second count check sets the tint separately, so the icon is cleared when the
                // stored contact id matches no row.
                if (contacts.getCount()>0){
                    contactIcon.setColorFilter(Utils.CONTACT_SELECTED_COLOR);
                }else{
                    contactIcon.clearColorFilter();
                }
                try {
                    contacts.close();
                }catch (Exception e){
                }

                // Starred is a yes-or-no display: only Utils.TASK_STARRED_YES gets the tint.
                starred = data.getInt(data.getColumnIndex("is_starred"));
                if (starred == Utils.TASK_STARRED_YES){
                    starredView.setText(R.string.yes);
                    starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
                }else{
                    starredView.setText(R.string.no);
                    starredIcon.clearColorFilter();
                }

                // updatePriceView formats the pair, for example amount 12.0 with an empty quantity
                // shows only the amount part.
                amount = data.getDouble(data.getColumnIndex("amount"));
                quantity = data.getString(data.getColumnIndex("quantity"));
                updatePriceView();

                // saveTask writes an empty byte array when there is no picture, so only a
                // non-empty blob is decoded into profilePicData.
                byte[] profilePic = data.getBlob(data.getColumnIndex("image_one"));
                if(profilePic != null && profilePic.length > 0){
                    profilePicData = BitmapFactory.decodeByteArray(profilePic, 0, profilePic.length);
                }

                // The stored modified_date string is shown as it is, with no date formatting.
                String modifiedDate = data.getString(data.getColumnIndex("modified_date"));

                ((TextView)findViewById(R.id.last_edit_date)).setText("Modified Date : "+modifiedDate);
                ((TextView)findViewById(R.id.last_edit_date)).setVisibility(View.VISIBLE);
            }
            try {
                data.close();
            }catch (Exception e){

            }
        }
        // Runs after the optional load so the attachment row reflects a picture decoded from
        // image_one.
        updateAttachmentIcon();
        // Wired outside the edit branch so the attachment dialog works for new tasks too.
        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAttachmentDialog();
            }
        });
        // The "date" extra must be a decimal long string in DateSerializer's serialized form; it
        // sets only year, month and day and keeps the hours and minutes already chosen.
        if (intent.hasExtra("date")){
            long due_date = Long.parseLong(intent.getStringExtra("date"));
            DateSerializer dueDate1 = new DateSerializer(due_date);
            dueYear = dueDate1.getYear();
            dueMonth  =dueDate1.getMonth();
            dueDay  = dueDate1.getDay();
        }
        // These three redraw rows from the fields after all loading is done;
        // updateNumberOfComments queries with Id 0 for a new task.
        updateDueDate();
        updateNumberOfComments();
        updateIcon();

        // The preference list holds the codes "1" to "10" of the optional rows; each code here
        // shows or hides one row together with its border view.
        ArrayList<String> fields = Preferences.getTaskFieldsVal(context);
        if (fields.contains("1")){
            iconLayout.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.icon_border)).setVisibility(View.VISIBLE);
        }else{
            iconLayout.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.icon_border)).setVisibility(View.GONE);
        }
        if (fields.contains("2")){
            imageLayout.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.attachment_border)).setVisibility(View.VISIBLE);
        }else{
            imageLayout.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.attachment_border)).setVisibility(View.GONE);
        }
        if (fields.contains("3")){
            labelLayout.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.label_border)).setVisibility(View.VISIBLE);
        }else{
            labelLayout.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.label_border)).setVisibility(View.GONE);
        }
        if (fields.contains("4")){
            projectLayout.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.project_border)).setVisibility(View.VISIBLE);
        }else{
            projectLayout.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.project_border)).setVisibility(View.GONE);
        }

        if (fields.contains("5")){
            priorityLayout.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.priority_border)).setVisibility(View.VISIBLE);
        }else{
            priorityLayout.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.priority_border)).setVisibility(View.GONE);
        }

        if (fields.contains("6")){
            parentLayout.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.parent_border)).setVisibility(View.VISIBLE);
        }else{
            parentLayout.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.parent_border)).setVisibility(View.GONE);
        }

        // The location row and its border are hidden whatever the preferences say.
        locationLayout.setVisibility(View.GONE);
        ((TextView)findViewById(R.id.location_border)).setVisibility(View.GONE);
        if (fields.contains("7")){
            contactLayout.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.contact_border)).setVisibility(View.VISIBLE);
        }else{
            contactLayout.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.contact_border)).setVisibility(View.GONE);
        }

        if (fields.contains("8")){
            starredLayout.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.starred_border)).setVisibility(View.VISIBLE);
        }else{
            starredLayout.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.starred_border)).setVisibility(View.GONE);
        }

        if (fields.contains("9")){
            priceLayout.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.price_border)).setVisibility(View.VISIBLE);
        }else{
            priceLayout.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.price_border)).setVisibility(View.GONE);
        }

        // Comments are stored against the task id, so the comments row appears only in edit mode
        // and only if code "10" is enabled.
        if (fields.contains("10")){
            if (is_update){
                commentsLayout.setVisibility(View.VISIBLE);
            }else{
                commentsLayout.setVisibility(View.GONE);
            }
        }else{
            commentsLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Builds a grid of every icon name from Utils.getCategriesIcon. Tapping a cell stores that
     * name in iconName, redraws the icon row and closes the dialog.
     */
    private void showIconsList(){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.grid_layout, (ViewGroup) findViewById(R.id.gridview));
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        GridView gridview = (GridView) layout.findViewById(R.id.gridview);
        ArrayList<Integer> drawableIds = new ArrayList();
        String[] categriesIcon = Utils.getCategriesIcon();
        for(int i =0;i < categriesIcon.length; i++){
            // getIdentifier returns 0 for a name with no matching drawable, and that 0 is passed
            // on to the adapter.
            drawableIds.add(resources.getIdentifier(categriesIcon[i],"drawable",packageName));
        }
        gridview.setPadding(0,0,0,0);
        // 43 dp is converted to pixels for the column width; at a density factor of 2.0 this gives
        // 86 px.
        gridview.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, getResources().getDisplayMetrics()));
        gridview.setAdapter(new IconsGridListAdapter(context, drawableIds));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The grid position indexes the same name array that built the drawable ids, so
                // cell 3 selects name 3.
                iconName = Utils.getCategriesIcon()[position];
                updateIcon();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Resolves iconName to a drawable and shows a readable label; an empty or null name falls back
     * to icon_no_icon, and that fallback is also what saveTask stores.
     */
    private void updateIcon(){
        if (iconName ==null || iconName.trim().length()==0){
            iconName = "icon_no_icon";
        }
        Log.i("Tag","Icon: "+iconName);
        icon.setImageResource(resources.getIdentifier(iconName,"drawable",packageName));
        // The label drops the "icon_" prefix and turns underscores into spaces, so icon_no_icon
        // shows as "no icon".
        iconView.setText(iconName.replace("icon_","").replace("_"," "));
        iconView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    }

    /**
     * Shows the current picture, or the no-attachment text, with buttons to capture, pick, remove
     * or close. Capture and pick results come back through onActivityResult, which calls this
     * method again to show the new picture.
     */
    protected void showAttachmentDialog() {
        // Closing the open copy first means a rebuild from onActivityResult never leaves two
        // attachment dialogs on screen.
        if (attachmentDialog!=null && attachmentDialog.isShowing()) {
            attachmentDialog.dismiss();
        }
        final LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
        final View layout = inflater.inflate(R.layout.attachment_dialog, (ViewGroup) findViewById(R.id.profile_pic_dialog));
        AlertDialog.Builder builder;
        // On Honeycomb and later the dialog uses the platform's light Holo theme; older versions
        // use the app's popup style.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
        } else{
            builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        }
        builder.setView(layout);
        attachmentDialog = builder.create();

        final ZoomImageView profilePicSelectViewer = (ZoomImageView) layout.findViewById(R.id.profile_pic);
        final TextView no_attachment = (TextView) layout.findViewById(R.id.no_attachment);
        final Button  camera= (Button) layout.findViewById(R.id.camera);
        final Button  gallery= (Button) layout.findViewById(R.id.gallery);
        final Button  remove= (Button) layout.findViewById(R.id.remove_pic);
        Button  close= (Button) layout.findViewById(R.id.close);
        final CheckBox  lowResolutionCrop= (CheckBox) layout.findViewById(R.id.low_resolution_crop);
        // The checkbox starts from the field and writes every change back to it, so the choice
        // carries over to later crops in the same activity.
        lowResolutionCrop.setChecked(isLowResolutionCrop);
        lowResolutionCrop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isLowResolutionCrop = isChecked;
            }
        });

        // The remove button is shown only when a picture exists.
        if(profilePicData != null){
            remove.setVisibility(View.VISIBLE);
            profilePicSelectViewer.setImageBitmap(profilePicData);

            no_attachment.setVisibility(View.GONE);
        }else{
            remove.setVisibility(View.GONE);
            no_attachment.setVisibility(View.VISIBLE);
        }
        // The capture result arrives in onActivityResult under CAMERA_CAPTURE and is passed to
        // cropPic from there.
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // use standard intent to capture an image
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    // we will handle the returned data in onActivityResult
                    startActivityForResult(captureIntent, CAMERA_CAPTURE);
                } catch (ActivityNotFoundException anfe) {
                    // display an error message
                    String errorMessage = "Whoops - your device doesn't support capturing images!";
                    Toast toast = Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        // The picked image's URI returns in onActivityResult under GALLERY_PICTURE and is cropped
        // the same way as a camera image.
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent;
                try {
                    intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, GALLERY_PICTURE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Removing only clears the in-memory bitmap; the stored picture is replaced by an empty
        // blob when saveTask runs.
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                profilePicData = null;
                updateAttachmentIcon();
                remove.setVisibility(View.GONE);
                profilePicSelectViewer.setImageBitmap(null);
                no_attachment.setVisibility(View.VISIBLE);

            }
        });

        // The dialog is read through the field, which holds this same dialog until the next
        // rebuild replaces it.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                attachmentDialog.dismiss();
            }
        });
        attachmentDialog.show();
    }

    /**
     * Redraws the attachment row from profilePicData alone: null shows the no-attachment text, any
     * bitmap shows the has-attachment text with a tint.
     */
    void updateAttachmentIcon(){
        if (this.profilePicData==null){
            imageIconView.setText(R.string.no_attachment);
            imageIcon.clearColorFilter();
        }else{
            imageIconView.setText(R.string.has_attachment);
            imageIcon.setColorFilter(Utils.IMAGE_SELECTED_COLOR);
        }
    }

    /**
     * Item positions map directly to states: 0 is not started, 1 is under progress, 2 is
     * completed. The row text is copied from the chosen label.
     */
    void showStatusList(){
        final CharSequence[] items = {getResources().getString(R.string.status_not_started),
                getResources().getString(R.string.status_under_progress),
                getResources().getString(R.string.status_completed)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                statusView.setText(items[item]);
                if ( item == 0){
                    status = Utils.TASK_STATE_NOT_STARTED;
                    statusIcon.clearColorFilter();
                }else if ( item == 1){
                    statusIcon.setColorFilter(Utils.TASK_STATE_UNDER_PROGRESS_COLOR);
                    status = Utils.TASK_STATE_UNDER_PROGRESS;
                }else if ( item == 2){
                    statusIcon.setColorFilter(Utils.TASK_STATE_COMPLETED_COLOR);
                    status = Utils.TASK_STATE_COMPLETED;
                }
            }
        });
        builder.show();
    }

    /**
     * Lists top-level projects as groups, each with its child projects from getChildProjects.
     * Tapping a group or a child selects it, and the yes button clears the selection.
     */
    void showProjectsList(){
        LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_expandable_list_layout,(ViewGroup)findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        ExpandableListView list = (ExpandableListView)layout.findViewById(R.id.expandable_list);
        String orderByCls = "name ASC" ;
        // Top level means a parent id of 0, NULL or an empty string, and rows marked deleted are
        // excluded.
        String whereCls = " ( is_deleted IS NULL  OR is_deleted != "+Utils.IS_DELETED+" ) " +
                " "
                + " AND ( parent_project_id = 0 " +
                "OR parent_project_id IS NULL " +
                "OR parent_project_id = '' )";

        Cursor data = getBaseContext().getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, whereCls, null, orderByCls);
        List<SlideMenuListItemOM> itemList = new ArrayList<>();
        for (int i = 0; i < data.getCount(); i++) {
            data.moveToPosition(i);
            SlideMenuListItemOM item = new SlideMenuListItemOM();
            item.setName(data.getString(data.getColumnIndex("name")));
            item.setColor(data.getInt(data.getColumnIndex("color")));
            item.setItemType(Utils.ITEM_TYPE_PROJECT);
            item.setItemId(data.getLong(data.getColumnIndex("_id")));
            // One extra query runs per top-level project. Only two levels are built, because
            // children are not asked for their own children.
            ArrayList<SlideMenuListItemOM> items = getChildProjects(data.getLong(data.getColumnIndex("_id")));
            if (items.size()>0){
                item.setChildItems(items);
            }
            itemList.add(item);
        }
        try {
            data.close();
        }catch (Exception e){}

        LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(getBaseContext(), itemList,list,
                R.drawable.project,
                R.drawable.project,
                R.layout.label_list_item,
                R.layout.label_list_item);
        list.setAdapter(adapter);
        list.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
        list.setDividerHeight(1);
        // The clicked row's tag is read as a SlideMenuListItemOM, so the chosen name, id and
        // colour come from that object rather than from the positions.
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
                projectView.setText(item.getName());
                projectId = item.getItemId();
                projectIcon.setColorFilter(item.getColor());
                dialog.dismiss();
                return true;
            }
        });
        // Returning true consumes the click, so tapping a parent selects it instead of expanding
        // or collapsing it.
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
                projectView.setText(item.getName());
                projectId = item.getItemId();
                projectIcon.setColorFilter(item.getColor());
                dialog.dismiss();
                return true;
            }
        });
        // With the sub-task preference on, every group starts expanded; since group clicks are
        // consumed, this is the only way children become visible.
        if (Preferences.getIsShowSubTask(context)){
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                list.expandGroup(i);
            }
        }
        Button proceed_btn = (Button) layout.findViewById(R.id.yes_button);
        Button cancel_btn = (Button) layout.findViewById(R.id.no_button);
        // The layout's yes button is relabelled as "No project" and clears the selection to id 0.
        proceed_btn.setText(R.string.no_project);
        cancel_btn.setText(R.string.cancel);

        proceed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                projectView.setText(R.string.no_project);
                projectId = 0;
                projectIcon.clearColorFilter();
                dialog.dismiss();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Returns the non-deleted projects whose parent_project_id equals the given id, sorted by
     * name, as childless items; an id with no children gives an empty list.
     */
    ArrayList<SlideMenuListItemOM> getChildProjects(long id) {
        ArrayList<SlideMenuListItemOM> itemList = new ArrayList<>();
        String orderByCls = "name ASC" ;
        String whereCls = " ( is_deleted IS NULL  OR is_deleted != "+Utils.IS_DELETED+" ) " +
                " "
                + " AND parent_project_id = "+id;

        Cursor data = getBaseContext().getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, whereCls, null, orderByCls);
        for (int i = 0; i < data.getCount(); i++) {
            data.moveToPosition(i);
            SlideMenuListItemOM item = new SlideMenuListItemOM();
            item.setName(data.getString(data.getColumnIndex("name")));
            item.setColor(data.getInt(data.getColumnIndex("color")));
            item.setItemType(Utils.ITEM_TYPE_PROJECT);
            item.setItemId(data.getLong(data.getColumnIndex("_id")));
            itemList.add(item);
        }
        try {
            data.close();
        }catch (Exception e){}
        return itemList;
    }
    /**
     * Works like showProjectsList, but on the labels table with parent_label_id and the label
     * icon, and it writes labelId.
     */
    void showLabelsList(){
        LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_expandable_list_layout,(ViewGroup)findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        ExpandableListView list = (ExpandableListView)layout.findViewById(R.id.expandable_list);
        String orderByCls = "name ASC" ;
        String whereCls = " ( is_deleted IS NULL  OR is_deleted != "+Utils.IS_DELETED+" ) " +
                " "
                + " AND ( parent_label_id = 0 " +
                "OR parent_label_id IS NULL " +
                "OR parent_label_id = '' )";

        Cursor data = getBaseContext().getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, whereCls, null, orderByCls);
        List<SlideMenuListItemOM> itemList = new ArrayList<>();
        for (int i = 0; i < data.getCount(); i++) {
            data.moveToPosition(i);
            SlideMenuListItemOM item = new SlideMenuListItemOM();
            item.setName(data.getString(data.getColumnIndex("name")));
            item.setColor(data.getInt(data.getColumnIndex("color")));
            item.setItemType(Utils.ITEM_TYPE_LABEL);
            item.setItemId(data.getLong(data.getColumnIndex("_id")));
            ArrayList<SlideMenuListItemOM> items = getChildLabels(data.getLong(data.getColumnIndex("_id")));
            if (items.size()>0){
                item.setChildItems(items);
            }
            itemList.add(item);
        }
        try {
            data.close();
        }catch (Exception e){}

        LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(getBaseContext(), itemList,list,
                R.drawable.label,
                R.drawable.label,
                R.layout.label_list_item,
                R.layout.label_list_item);
        list.setAdapter(adapter);
        list.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
        list.setDividerHeight(1);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
                labelView.setText(item.getName());
                labelId = item.getItemId();
                labelIcon.setColorFilter(item.getColor());
                dialog.dismiss();
                return true;
            }
        });
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
                labelView.setText(item.getName());
                labelId = item.getItemId();
                labelIcon.setColorFilter(item.getColor());
                dialog.dismiss();
                return true;
            }
        });
        if (Preferences.getIsShowSubTask(context)){
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                list.expandGroup(i);
            }
        }
        Button proceed_btn = (Button) layout.findViewById(R.id.yes_button);
        Button cancel_btn = (Button) layout.findViewById(R.id.no_button);
        proceed_btn.setText(R.string.no_label);
        cancel_btn.setText(R.string.cancel);

        proceed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                labelView.setText(R.string.no_label);
                labelId = 0;
                labelIcon.clearColorFilter();
                dialog.dismiss();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Label counterpart of getChildProjects: non-deleted labels directly under the given label id,
     * sorted by name.
     */
    ArrayList<SlideMenuListItemOM> getChildLabels(long labelId) {
        ArrayList<SlideMenuListItemOM> itemList = new ArrayList<>();
        String orderByCls = "name ASC" ;
        String whereCls = " ( is_deleted IS NULL  OR is_deleted != "+Utils.IS_DELETED+" ) " +
                " "
                + " AND parent_label_id = "+labelId;

        Cursor data = getBaseContext().getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, whereCls, null, orderByCls);
        for (int i = 0; i < data.getCount(); i++) {
            data.moveToPosition(i);
            SlideMenuListItemOM item = new SlideMenuListItemOM();
            item.setName(data.getString(data.getColumnIndex("name")));
            item.setColor(data.getInt(data.getColumnIndex("color")));
            item.setItemType(Utils.ITEM_TYPE_LABEL);
            item.setItemId(data.getLong(data.getColumnIndex("_id")));
            itemList.add(item);
        }
        try {
            data.close();
        }catch (Exception e){}
        return itemList;
    }
    /**
     * Priorities have no parent column, so every non-deleted priority becomes a childless group.
     * Expanding groups therefore shows nothing extra, and a group click makes the selection.
     */
    void showPrioritiesList(){
        LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_expandable_list_layout,(ViewGroup)findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        ExpandableListView list = (ExpandableListView)layout.findViewById(R.id.expandable_list);
        String orderByCls = "name ASC" ;
        String whereCls = " ( is_deleted IS NULL  OR is_deleted != "+Utils.IS_DELETED+" ) ";

        Cursor data = getBaseContext().getContentResolver().query(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, whereCls, null, orderByCls);
        List<SlideMenuListItemOM> itemList = new ArrayList<>();
        for (int i = 0; i < data.getCount(); i++) {
            data.moveToPosition(i);
            SlideMenuListItemOM item = new SlideMenuListItemOM();
            item.setName(data.getString(data.getColumnIndex("name")));
            item.setColor(data.getInt(data.getColumnIndex("color")));
            item.setItemType(Utils.ITEM_TYPE_PRIORITY);
            item.setItemId(data.getLong(data.getColumnIndex("_id")));
            itemList.add(item);
        }
        try {
            data.close();
        }catch (Exception e){}

        LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(getBaseContext(), itemList,list,
                R.drawable.priority,
                R.drawable.priority,
                R.layout.label_list_item,
                R.layout.label_list_item);
        list.setAdapter(adapter);
        list.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
        list.setDividerHeight(1);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
                priorityView.setText(item.getName());
                priorityId = item.getItemId();
                priorityIcon.setColorFilter(item.getColor());
                dialog.dismiss();
                return true;
            }
        });
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
                priorityView.setText(item.getName());
                priorityId = item.getItemId();
                priorityIcon.setColorFilter(item.getColor());
                dialog.dismiss();
                return true;
            }
        });
        if (Preferences.getIsShowSubTask(context)){
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                list.expandGroup(i);
            }
        }
        Button proceed_btn = (Button) layout.findViewById(R.id.yes_button);
        Button cancel_btn = (Button) layout.findViewById(R.id.no_button);
        proceed_btn.setText(R.string.no_priority);
        cancel_btn.setText(R.string.cancel);

        proceed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                priorityView.setText(R.string.no_priority);
                priorityId = 0;
                priorityIcon.clearColorFilter();
                dialog.dismiss();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Opens a date-and-time dialog over the due fields. The listeners update the fields live; OK
     * fills a missing date and redraws the row, and the second button clears all five parts.
     */
    void showDueDateDialog(){
        LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.date_time_layout,(ViewGroup)findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        dialog.setTitle(R.string.due_date);
        Button proceed_btn = (Button) layout.findViewById(R.id.ok);
        Button cancel_btn = (Button) layout.findViewById(R.id.cancel);
        cancel_btn.setText(R.string.no_due_date);
        final DatePicker datePicker = (DatePicker)layout.findViewById(R.id.datePicker1);
         final TimePicker timePicker = (TimePicker)layout.findViewById(R.id.timePicker1);
        final DateSerializer dateSerializer = new DateSerializer();
        // With no due date the picker opens on the no-argument DateSerializer date, but dueYear
        // stays 0 until the user moves the picker or presses OK.
        if (dueYear == 0){
            datePicker.init(dateSerializer.getYear(), dateSerializer.getMonth(), dateSerializer.getDay(), dueDateListener);
        }else{
            datePicker.init(dueYear, dueMonth, dueDay, dueDateListener);
        }
        // When no due time was ever set, the hour and minute are 0, so the time picker opens at
        // midnight.
        timePicker.setCurrentHour(dueHours);
        timePicker.setCurrentMinute(dueMins);
        timePicker.setOnTimeChangedListener(dueTimeListener);

        proceed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing OK without touching the date copies the date the picker was opened on;
                // for example dueYear 0 becomes the DateSerializer year, so the row then shows a
                // due date.
                if (dueYear==0){
                    dueYear = dateSerializer.getYear();
                    dueMonth = dateSerializer.getMonth();
                    dueDay = dateSerializer.getDay();
                }
                updateDueDate();
                dialog.dismiss();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing all five parts, not only the year, keeps a later save from carrying an
                // old time into a new date.
                dueYear = 0;
                dueMonth = 0;
                dueDay = 0;
                dueHours = 0;
                dueMins = 0;
                updateDueDate();
                dialog.dismiss();
            }
        });
        // The two tabs switch which picker is visible and move the rounded-corner highlight to the
        // active tab.
        final TextView showDate =(TextView) layout.findViewById(R.id.show_date);
        final TextView showTime =(TextView) layout.findViewById(R.id.show_time);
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

        // The dialog opens on the date picker with the date tab highlighted.
        timePicker.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);
        showTime.setBackgroundResource(R.color.background);
        showDate.setBackgroundResource(R.drawable.rounded_corners);

        dialog.show();
    }
    /**
     * Formats the due parts for the row. For example day 5, month index 2 and a non-zero year give
     * "5  <short month>  <year> at " followed by Utils.buildTimeString(hours, minutes); year 0
     * shows the no-due-date text.
     */
    void updateDueDate(){
        if (dueYear == 0){
            dueDateView.setText(R.string.no_due_date);
            due_dateIcon.clearColorFilter();
        }else{
            String month = Utils.getMonthShortName(dueMonth,getBaseContext());
            String date = dueDay + "  " + month + "  " + dueYear;
            date += " at " + Utils.buildTimeString(dueHours, dueMins);
            dueDateView.setText(date);
            due_dateIcon.setColorFilter(Utils.DUE_DATE_COLOR);
        }
    }
    /**
     * Offers top-level, non-deleted tasks as possible parents, ordered by the user's sort
     * preference. Choosing one sets parentId and the row, and the yes button clears it to 0.
     */
    void showParentsList(){
        // Only tasks that have no parent are listed, so a chosen parent is never itself a
        // sub-task.
        String whereCls = " ( is_mark_deleted IS NULL  OR is_mark_deleted != "+Utils.IS_DELETED+" ) " +
                " AND ( parent_task_id = 0 OR parent_task_id IS NULL OR parent_task_id = '' )" ;
        // In edit mode the task being edited is left out of the candidates.
        if (is_update){
            whereCls += " AND _id != "+Id;
        }
        Log.i("Tag","isupdate:"+is_update);
        Log.i("Tag", "wh:" + whereCls);
        Map<String,Integer> titles = new LinkedHashMap<String, Integer>();
        final ArrayList<Long> taskIds = new ArrayList<Long>();
        // The sort preference string is used directly as the ORDER BY clause.
        String orderByCls = Preferences.getSortBy(context);
        String[] proj = {
                "_id",
                "title"
        };
        Cursor data = getContentResolver().query(TaskOM.CONTENT_URI, proj, whereCls, null, orderByCls);
        // A title enters the map once, and its first task's id goes into taskIds with it, so a
        // clicked row is turned into an id by its position. A repeated title picks its first task.
        for (int i = 0; i < data.getCount(); i++) {
            data.moveToPosition(i);
            String taskTitle = data.getString(data.getColumnIndex("title"));
            // For rows (1,"A"), (2,"B"), (3,"A") the map holds A then B, and taskIds is [1,2];
            // LinkedHashMap keeps insertion order so the two stay aligned by index.
            if (!titles.containsKey(taskTitle)) { titles.put(taskTitle, Utils.DEFAULT_COLOR); taskIds.add(data.getLong(data.getColumnIndex("_id"))); }
            Log.i("Tag",data.getString(data.getColumnIndex("title"))+" - "+Utils.DEFAULT_COLOR+" - "+data.getLong(data.getColumnIndex("_id")));
        }
        try {
            data.close();
        }catch (Exception e){

        }
        // With no candidate tasks, a snackbar is shown instead of an empty dialog.
        if (taskIds.size()==0){
            Snackbar snackbar = Snackbar.make(parentLayout, R.string.no_tasks_found, Snackbar.LENGTH_LONG).setAction("Action", null);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
            snackbar.show();
            return;
        }
        LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_list_layout,(ViewGroup)findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        ListView list = (ListView)layout.findViewById(R.id.list);
        list.setAdapter(new SimpleArrayAdapterColorList(this, R.layout.color_item, titles, 0, getResources().getColor(R.color.selected_color)));
        list.setDividerHeight(0);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Rows the adapter did not tag with a name and a colour value just close the
                // dialog.
                if (v.getTag(R.string.color_name)==null || v.getTag(R.string.color_value)==null){
                    dialog.dismiss();
                    return;
                }
                // A second guard against a task being its own parent: it shows a snackbar and
                // changes nothing.
                if (Id == taskIds.get(position)){
                    Snackbar snackbar = Snackbar.make(parentLayout, R.string.same_child_parent, Snackbar.LENGTH_LONG).setAction("Action", null);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                    snackbar.show();
                    dialog.dismiss();
                    return;
                }
                // The row text comes from the view's name tag, trimmed, while the id comes from
                // the position in taskIds.
                parentView.setText(v.getTag(R.string.color_name).toString().trim());
                parentId = taskIds.get(position);
                parentIcon.setColorFilter(Utils.PARENT_SELECTED_COLOR);
                dialog.dismiss();
            }
        });
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
        list.setDividerHeight(1);
        Button proceed_btn = (Button) layout.findViewById(R.id.yes_button);
        Button cancel_btn = (Button) layout.findViewById(R.id.no_button);
        proceed_btn.setText(R.string.no_parent);
        cancel_btn.setText(R.string.cancel);

        proceed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentView.setText(R.string.no_parent);
                parentId = 0;
                parentIcon.clearColorFilter();
                dialog.dismiss();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
             }
    /**
     * Reminder version of showDueDateDialog: it uses the reminder fields and listeners and redraws
     * with updateReminderDate.
     */
    void showReminderDialog(){
        LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.date_time_layout,(ViewGroup)findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        dialog.setTitle(R.string.reminder);
        Button proceed_btn = (Button) layout.findViewById(R.id.ok);
        Button cancel_btn = (Button) layout.findViewById(R.id.cancel);
        cancel_btn.setText(R.string.no_reminder);
        final DatePicker datePicker = (DatePicker)layout.findViewById(R.id.datePicker1);
        final TimePicker timePicker = (TimePicker)layout.findViewById(R.id.timePicker1);
        final DateSerializer dateSerializer = new DateSerializer();
        if (reminderYear == 0){
            datePicker.init(dateSerializer.getYear(), dateSerializer.getMonth(), dateSerializer.getDay(), reminderDateListener);
        }else{
            datePicker.init(reminderYear, reminderMonth, reminderDay, reminderDateListener);
        }
        timePicker.setCurrentHour(reminderHours);
        timePicker.setCurrentMinute(reminderMins);
        timePicker.setOnTimeChangedListener(reminderTimeListener);

        proceed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reminderYear==0){
                    reminderYear = dateSerializer.getYear();
                    reminderMonth = dateSerializer.getMonth();
                    reminderDay = dateSerializer.getDay();
                }
                updateReminderDate();
                dialog.dismiss();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reminderYear = 0;
                reminderMonth = 0;
                reminderDay = 0;
                reminderHours = 0;
                reminderMins = 0;
                updateReminderDate();
                dialog.dismiss();
            }
        });
        final TextView showDate =(TextView) layout.findViewById(R.id.show_date);
        final TextView showTime =(TextView) layout.findViewById(R.id.show_time);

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
        timePicker.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);
        showTime.setBackgroundResource(R.color.background);
        showDate.setBackgroundResource(R.drawable.rounded_corners);
        dialog.show();
    }
    /**
     * Same format as updateDueDate over the reminder parts, with a reminder tint; year 0 shows the
     * no-reminder text.
     */
    void updateReminderDate(){
        if (reminderYear == 0){
            reminderView.setText(R.string.no_reminder);
            reminderIcon.clearColorFilter();
        }else{
            String month = Utils.getMonthShortName(reminderMonth,getBaseContext());
            String date = reminderDay + "  " + month + "  " + reminderYear;
            date += " at " + Utils.buildTimeString(reminderHours, reminderMins);
            reminderView.setText(date);
            reminderIcon.setColorFilter(Utils.REMINDER_COLOR);
        }
    }
    /**
     * Returns without showing anything when Play Services are not available (checkPlayServices
     * shows its own message) or when no latitude is stored.
     */
    void showLocationOptions(){
        if (!checkPlayServices()){
            return;
        }
        if (locationLat.trim().length()==0){
            return;
        }

        // Three choices by position: 0 opens the location in a map, 1 has no handler here, and 2
        // clears the location.
        final CharSequence[] items = {getResources().getString(R.string.go_to_location_maps),
                getResources().getString(R.string.change_location),
                getResources().getString(R.string.no_location)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if ( item == 0){
                    try {
                        // Builds a geo URI of the form geo:<lat>,<long> from the stored strings as
                        // they are.
                        Uri gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH, "geo:%s,%s", locationLat, locationLong));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        // The intent is tied to one maps package; resolveActivity is null when
                        // that package is not installed, and the web URL below is opened instead.
                        if (mapIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(mapIntent);
                        }else{
                            String uri = "http://maps.google.com/maps?q=loc:" + locationLat + "," + locationLong;
                            Intent mapIntent1 = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(mapIntent1);
                        }
                    }catch (Exception e){
                        Snackbar snackbar = Snackbar.make(statusView, e.getMessage(), Snackbar.LENGTH_LONG).setAction("Action", null);
                        View snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                        snackbar.show();
                    }
                }else if ( item == 1){
                }else if ( item == 2){
                    // Clearing sets all three location strings to empty, which saveTask stores and
                    // onCreate later reads back as no location.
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
     * Lists the non-deleted contacts from the app's table by first name. Tapping one selects it;
     * the yes button offers to add a new contact or import one, and the no button clears the
     * selection.
     */
    void showContactsList(){
        LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_list_layout,(ViewGroup)findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        builder.setView(layout);
        contactsDialog = builder.create();
        ListView list = (ListView)layout.findViewById(R.id.list);
        String orderByCls = "fname ASC " ;
        String whereCls = " ( is_deleted IS NULL  OR is_deleted != "+Utils.IS_DELETED+" ) " ;

        Cursor data = getBaseContext().getContentResolver().query(ContactOM.CONTENT_URI, CONTACT_PROJECTION, whereCls, null, orderByCls);
        List<SlideMenuListItemOM> itemList = new ArrayList<>();
        for (int i = 0; i < data.getCount(); i++) {
            data.moveToPosition(i);
            SlideMenuListItemOM item = new SlideMenuListItemOM();
            item.setName(data.getString(data.getColumnIndex("fname")));
            // The list uses only the fname and contact columns, and every item gets the same
            // contact tint.
            item.setContactNumber(data.getString(data.getColumnIndex("contact")));
            item.setColor(Utils.CONTACT_SELECTED_COLOR);
            item.setItemType(Utils.ITEM_TYPE_CONTACT);
            item.setItemId(data.getLong(data.getColumnIndex("_id")));
            itemList.add(item);
        }
        try {
            data.close();
        }catch (Exception e){}

        // The adapter is given this activity, which exposes the public editContact and
        // deleteContact methods.
        list.setAdapter(new ContactsExpandableListAdapter(getBaseContext(),itemList,true,this,null,null));
        list.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
        list.setDividerHeight(1);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                SlideMenuListItemOM contact = (SlideMenuListItemOM) v.getTag();
                // Line breaks in the name are turned into spaces so the row shows one line.
                contactView.setText(contact.getName().replace("\n", " "));
                contactId = contact.getItemId();
                contactIcon.setColorFilter(contact.getColor());
                Log.i("Tag","ContactId - "+contactId);
                contactsDialog.dismiss();
            }
        });
        Button proceed_btn = (Button) layout.findViewById(R.id.yes_button);
        Button cancel_btn = (Button) layout.findViewById(R.id.no_button);
        // Here the yes button means "add contact" and the no button means "no contact", the
        // opposite role from the other choosers.
        proceed_btn.setText(R.string.add_contact);
        cancel_btn.setText(R.string.no_contact);
        final Context mContext = this;
        proceed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is closed before the add choice appears, and neither branch reopens it.
                contactsDialog.dismiss();
                final CharSequence[] items = {getResources().getString(R.string.add_new),
                        getResources().getString(R.string.select_from_contacts)};
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.Default_Popup);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if ( item == 0){
                            addNewContact();
                        }else if ( item == 1){
                            // The picker is filtered to phone entries, so the returned URI points
                            // at a phone row; onActivityResult reads its number and display name.
                            Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                            startActivityForResult(intent,SELECT_CONTACT_REQUEST_CODE);
                        }
                    }
                });
                builder.show();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing sets contactId to 0 and restores the untinted "no contact" row.
                contactId = 0;
                contactView.setText(R.string.no_contact);
                contactIcon.clearColorFilter();
                contactsDialog.dismiss();
            }
        });
        contactsDialog.show();
    }
    /**
     * Inserts a contact typed in by the user and selects it. An empty name shows a snackbar and
     * keeps the dialog open; the cancel button closes without changes.
     */
    private void addNewContact(){
        LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_contact,(ViewGroup)findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        dialog.setTitle(R.string.add_contact);
        Button proceed_btn = (Button) layout.findViewById(R.id.ok);
        Button cancel_btn = (Button) layout.findViewById(R.id.cancel);
        cancel_btn.setText(R.string.no_contact);
        final EditText contactName = (EditText)layout.findViewById(R.id.name);
        final EditText phoneNumber = (EditText)layout.findViewById(R.id.phone_number);

        proceed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The length test is not trimmed, so a name of spaces is accepted.
                if (contactName.getText().toString().length()==0){
                    hideKeyBoard();
                    Snackbar snackbar = Snackbar.make(parentLayout, R.string.no_name, Snackbar.LENGTH_LONG).setAction("Action", null);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                    snackbar.show();
                    return;
                }
                ContentValues values = new ContentValues();
                values.put("fname", contactName.getText().toString());
                values.put("contact", phoneNumber.getText().toString());
                // The new id is read from the returned URI's second path segment; for a path
                // /items/42 that is "42", so contactId becomes 42. A null URI or a non-numeric
                // segment is swallowed and the selection stays as it was.
                Uri newUri = getContentResolver().insert(ContactOM.CONTENT_URI, values);
                try {
                    String id = newUri.getPathSegments().get(1).toString().trim();
                    contactId = Long.parseLong(id);
                    contactView.setText(contactName.getText().toString());
                    contactIcon.setColorFilter(Utils.CONTACT_SELECTED_COLOR);
                }catch(Exception ex){ }
                hideKeyBoard();
                dialog.dismiss();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyBoard();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Public entry point that edits an existing contact by id in the same form as addNewContact.
     * It closes the open contacts list and reopens it after saving or cancelling.
     */
    public void editContact(String name, String phone, final long cId){
        try {
            contactsDialog.dismiss();
        }catch (Exception e){}
        LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_contact,(ViewGroup)findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        dialog.setTitle(R.string.add_contact);
        Button proceed_btn = (Button) layout.findViewById(R.id.ok);
        Button cancel_btn = (Button) layout.findViewById(R.id.cancel);
        cancel_btn.setText(R.string.no_contact);
        final EditText contactName = (EditText)layout.findViewById(R.id.name);
        final EditText phoneNumber = (EditText)layout.findViewById(R.id.phone_number);
        contactName.setText(name);
        phoneNumber.setText(phone);
        proceed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contactName.getText().toString().length()==0){
                    hideKeyBoard();
                    Snackbar snackbar = Snackbar.make(parentLayout, R.string.no_name, Snackbar.LENGTH_LONG).setAction("Action", null);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                    snackbar.show();
                    return;
                }
                ContentValues values = new ContentValues();
                values.put("fname", contactName.getText().toString());
                values.put("contact", phoneNumber.getText().toString());
                // The update targets the single row at the id-appended URI and leaves the
                // selection id unchanged.
                Uri uri = ContentUris.withAppendedId(ContactOM.CONTENT_URI, cId);
                getContentResolver().update(uri, values, null, null);
                Log.i("Tag",cId+" - "+contactId);
                // The row text changes only if the edited contact is the one currently selected
                // for this task.
                if (cId == contactId){
                    contactView.setText(contactName.getText().toString());
                }
                hideKeyBoard();
                showContactsList();
                dialog.dismiss();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyBoard();
                showContactsList();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Public entry point: deletes the contact row by id, reopens the list without it, and clears
     * the task's selection if the deleted contact was the selected one.
     */
    public void deleteContact(final long cId){
        try {
            contactsDialog.dismiss();
        }catch (Exception e){}
        Uri uri = ContentUris.withAppendedId(ContactOM.CONTENT_URI, cId);
        getContentResolver().delete(uri,null,null);
        showContactsList();
        if (cId==contactId){
            contactId = 0;
            contactView.setText(R.string.no_contact);
            contactIcon.clearColorFilter();
        }
    }
    /**
     * Position 0 sets TASK_STARRED_YES with the star tint, and position 1 sets TASK_STARRED_NO
     * without it; the row text is copied from the chosen label.
     */
    void showStarredOptions(){
        final CharSequence[] items = {getResources().getString(R.string.yes),
                getResources().getString(R.string.no)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                starredView.setText(items[item]);
                if ( item == 0){
                    starred = Utils.TASK_STARRED_YES;
                    starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
                }else if ( item == 1){
                    starred = Utils.TASK_STARRED_NO;
                    starredIcon.clearColorFilter();
                }
            }
        });
        builder.show();
    }
    /**
     * Edits amount and quantity together. OK parses and stores both, while the second button
     * resets them to -1 and the empty string; each path redraws the row.
     */
    void showPriceDialog(){
        LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.price_layout,(ViewGroup)findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        dialog.setTitle(R.string.price);
        Button proceed_btn = (Button) layout.findViewById(R.id.ok);
        Button cancel_btn = (Button) layout.findViewById(R.id.cancel);
        cancel_btn.setText(R.string.no_price);
        final EditText amountView = (EditText)layout.findViewById(R.id.amount);
        final EditText quantityView = (EditText)layout.findViewById(R.id.quantity);
        // A stored amount prints with Java's double format, so 12 appears as "12.0".
        if (amount > -1){
            amountView.setText(amount+"");
        }
        // quantity must not be null at this point; string concatenation would turn null into the
        // text "null".
        quantityView.setText(quantity+"");

        proceed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty amount field turns back into the -1 "no amount" marker.
                if (amountView.getText().toString().trim().length()==0){
                    amount = -1;
                }else{
                    // An amount that is not a number (e.g. "." or "12,5") keeps the dialog open.
                    try {
                        amount = Double.parseDouble(amountView.getText().toString().trim()) ;
                    } catch (NumberFormatException e) {
                        return;
                    }
                }
                // The quantity is trimmed and kept as free text; no number format is checked.
                if (quantityView.getText().toString().trim().length()==0){
                    quantity  = "";
                }else{
                    quantity = quantityView.getText().toString().trim();
                }
                hideKeyBoard();
                updatePriceView();
                dialog.dismiss();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amount = -1;
                quantity  = "";
                hideKeyBoard();
                updatePriceView();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Shows whichever parts are set. For example amount 12.5 with quantity "3" gives "<amount>:
     * 12.5, <quantity>: 3", and amount -1 with quantity "" shows the no-price text and clears the
     * tint.
     */
    void updatePriceView(){
        if (amount > -1 || quantity.length()>0){
            String text = "";
            if (amount > -1){
                text =getString(R.string.amount)+": "+amount;
            }
            if (quantity.length()>0){
                if (text.length()>0){
                    text +=", ";
                }
                text +=getString(R.string.quantity)+": "+quantity;
            }
            priceView.setText(text);
            priceIcon.setColorFilter(Utils.PRICE_SELECTED_COLOR);

        }else{
            priceView.setText(R.string.no_price);
            priceIcon.clearColorFilter();
        }
    }
    /**
     * Lists this task's non-deleted comments, newest comment_date first. Item clicks do nothing
     * here; the adapter, given this activity, reaches editComment and deleteComment, and the yes
     * button opens addNewComment.
     */
    void showCommentsDialog(){
        LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_list_layout,(ViewGroup)findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        builder.setView(layout);
        commentsDialog = builder.create();
        ListView list = (ListView)layout.findViewById(R.id.list);
        String orderByCls = "comment_date DESC" ;
        // Comments are tied to the task by id, which is why the comments row is shown only in edit
        // mode.
        String whereCls = " ( is_deleted IS NULL  OR is_deleted != "+Utils.IS_DELETED+" ) AND task_id = "+Id ;

        Cursor data = getBaseContext().getContentResolver().query(CommentOM.CONTENT_URI, COMMENT_PROJECTION, whereCls, null, orderByCls);
        List<SlideMenuListItemOM> itemList = new ArrayList<>();
        for (int i = 0; i < data.getCount(); i++) {
            data.moveToPosition(i);
            SlideMenuListItemOM item = new SlideMenuListItemOM();
            item.setName(data.getString(data.getColumnIndex("comment")));
            item.setColor(Utils.DEFAULT_COLOR);
            item.setItemType(Utils.ITEM_TYPE_COMMENT);
            item.setItemId(data.getLong(data.getColumnIndex("_id")));
            itemList.add(item);
        }
        try {
            data.close();
        }catch (Exception e){}

        list.setAdapter(new CommentsExpandableListAdapter(getBaseContext(),itemList,this));
        list.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
        list.setDividerHeight(1);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            }
        });
        Button proceed_btn = (Button) layout.findViewById(R.id.yes_button);
        Button cancel_btn = (Button) layout.findViewById(R.id.no_button);
        proceed_btn.setText(R.string.add_comment);
        cancel_btn.setText(R.string.close);
        // The list is closed before the add form opens; addNewComment reopens it on save or
        // cancel.
        proceed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentsDialog.dismiss();
                addNewComment();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentsDialog.dismiss();
            }
        });
        commentsDialog.show();
    }
    /**
     * Inserts a comment for the current task. An empty text shows a snackbar and keeps the form
     * open; on save the list is reopened and the row count redrawn.
     */
    private void addNewComment(){
        LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_comment,(ViewGroup)findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        dialog.setTitle(R.string.add_comment);
        Button proceed_btn = (Button) layout.findViewById(R.id.ok);
        Button cancel_btn = (Button) layout.findViewById(R.id.cancel);
        cancel_btn.setText(R.string.cancel);
        final EditText commentName = (EditText)layout.findViewById(R.id.comment);
        proceed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (commentName.getText().toString().length()==0){
                    hideKeyBoard();
                    Snackbar snackbar = Snackbar.make(parentLayout, R.string.empty_comment, Snackbar.LENGTH_LONG).setAction("Action", null);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                    snackbar.show();
                    return;
                }
                DateSerializer dateSerializer = new DateSerializer();
                ContentValues values = new ContentValues();
                // task_id is stored as the decimal string of Id, and created_date as the
                // serialized current DateSerializer value.
                values.put("task_id", Id+"");
                values.put("comment", commentName.getText().toString());
                values.put("created_date", dateSerializer.getSerializedDate());
                getContentResolver().insert(CommentOM.CONTENT_URI, values);
                hideKeyBoard();
                dialog.dismiss();
                // The list is reopened before the count is redrawn, and both query the table
                // again, so the new comment appears in each.
                showCommentsDialog();
                updateNumberOfComments();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyBoard();
                dialog.dismiss();
                showCommentsDialog();
            }
        });
        dialog.show();
    }
    /**
     * Public entry point that rewrites one comment by id. The text, the task id and a fresh
     * created_date are all written, then the list is reopened.
     */
    public void editComment( String name, final long cId){
        try {
            commentsDialog.dismiss();
        }catch (Exception e){}
        LayoutInflater inflater = (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.add_comment,(ViewGroup)findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();
        dialog.setTitle(R.string.edit_comment);
        Button proceed_btn = (Button) layout.findViewById(R.id.ok);
        Button cancel_btn = (Button) layout.findViewById(R.id.cancel);
        cancel_btn.setText(R.string.cancel);
        final EditText commentName = (EditText)layout.findViewById(R.id.comment);
        commentName.setText(name);
        proceed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (commentName.getText().toString().length()==0){
                    hideKeyBoard();
                    Snackbar snackbar = Snackbar.make(parentLayout, R.string.empty_comment, Snackbar.LENGTH_LONG).setAction("Action", null);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                    snackbar.show();
                    return;
                }
                DateSerializer dateSerializer = new DateSerializer();
                ContentValues values = new ContentValues();
                values.put("task_id", Id+"");
                values.put("comment", commentName.getText().toString());
                values.put("created_date", dateSerializer.getSerializedDate());
                Uri uri = ContentUris.withAppendedId(CommentOM.CONTENT_URI, cId);
                getContentResolver().update(uri, values, null, null);
                hideKeyBoard();
                dialog.dismiss();
                showCommentsDialog();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyBoard();
                dialog.dismiss();
                showCommentsDialog();
            }
        });
        dialog.show();
    }
    /**
     * Public entry point: deletes the comment row by id, then rebuilds the list and the count so
     * both drop it.
     */
    public void deleteComment(final long cId){
        try {
            commentsDialog.dismiss();
        }catch (Exception e){}
        Uri uri = ContentUris.withAppendedId(CommentOM.CONTENT_URI, cId);
        getContentResolver().delete(uri,null,null);
        showCommentsDialog();
        updateNumberOfComments();
    }

    /**
     * Counts this task's non-deleted comments for the row text: 0 shows the no-comments text, 1
     * shows "1 <comment>", and for example 4 shows "4 <comments>", with a tint whenever the count
     * is above 0.
     */
    void updateNumberOfComments(){
        String orderByCls = "comment_date DESC" ;
        String whereCls = " ( is_deleted IS NULL  OR is_deleted != "+Utils.IS_DELETED+" ) AND task_id = "+Id  ;
        Cursor data = getBaseContext().getContentResolver().query(CommentOM.CONTENT_URI, COMMENT_PROJECTION, whereCls, null, orderByCls);
        if (data.getCount() == 0){
            commentsView.setText(R.string.no_comments);
            commentsIcon.clearColorFilter();
        }else if (data.getCount() == 1){
            commentsView.setText("1 "+getString(R.string.comment));
            commentsIcon.setColorFilter(Utils.COMMENT_COLOR);
        }else {
            commentsView.setText(data.getCount()+" "+getString(R.string.comments));
            commentsIcon.setColorFilter(Utils.COMMENT_COLOR);
        }
        try {
            data.close();
        }catch (Exception e){}
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on each call, so the visibility set below always matches
        // is_update.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.task_option_menu, menu);
        // Activities that declare themselves alternatives for this intent's data URI are added to
        // the menu.
        Intent intent = new Intent(null, getIntent().getData());
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, Menu.NONE,
                Menu.NONE, new ComponentName(this, AddTask.class), null, intent, 0,
                null);
        // Share, delete, make-recurrent and make-template need a stored task, so they are hidden
        // while creating; templates are offered in both modes.
        if (!is_update){
            MenuItem item = menu.findItem(R.id.menu_share);
            item.setEnabled(false);
            item.setVisible(false);

            item = menu.findItem(R.id.menu_delete);
            item.setEnabled(false);
            item.setVisible(false);
            menu.findItem(R.id.menu_make_recurrent).setVisible(false);
            menu.findItem(R.id.menu_make_template).setVisible(false);
        }else{
            menu.findItem(R.id.menu_make_recurrent).setVisible(true);
            menu.findItem(R.id.menu_make_template).setVisible(true);
        }
        menu.findItem(R.id.menu_templates).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ContentUris.withAppendedId(getIntent().getData(), Id);
        switch (item.getItemId()) {
            case android.R.id.home: {
                this.finish();
                return true;
            }
            // deleteTask deletes this task (Id) and handles its direct children.
            case R.id.menu_delete: {
                deleteTask(Id);
                return true;
            }
            case R.id.menu_make_recurrent: {
                // The id is passed as a string under Utils.COPY_FROM_BILL; the same key is used
                // for the template editor below.
                Intent intent = new Intent(getBaseContext(), AddRecursiveTask.class);
                intent.putExtra(Utils.COPY_FROM_BILL, Id + "");
                startActivity(intent);
                return true;
            }
            case R.id.menu_make_template: {
                Intent intent = new Intent(getBaseContext(), AddTemplate.class);
                intent.putExtra(Utils.COPY_FROM_BILL, Id + "");
                startActivity(intent);
                return true;
            }
            case R.id.menu_templates:{
                showTemplatesList();
                return true;
            }
            case R.id.menu_share: {
                // The share text reads the row views, not the fields. For example a title "Buy"
                // with status text "Completed" starts as "Title : Buy\nStatus : Completed",
                // followed by each row whose preference code is enabled.
                String shareBody = "Title : "+title.getText().toString();
                shareBody += "\nStatus : "+statusView.getText().toString();
                ArrayList<String> fields = Preferences.getTaskFieldsVal(context);

                if (fields.contains("3")){
                    shareBody += "\nLabel : "+labelView.getText().toString();
                }

                if (fields.contains("4")){
                    shareBody += "\nProject : "+projectView.getText().toString();
                }

                if (fields.contains("5")){
                    shareBody += "\nPriority : "+priorityView.getText().toString();
                }

                // The due date is added only when one is set, whatever the preferences say.
                if (dueYear>0){
                    shareBody += "\n Last Date : "+dueDateView.getText().toString();
                }

                if (fields.contains("6")){
                    shareBody += "\nParent : "+parentView.getText().toString();
                }

                if (fields.contains("7")){
                    shareBody += "\nContact : "+contactView.getText().toString();
                }

                if (fields.contains("8")){
                    shareBody += "\nStarred : "+starredView.getText().toString();
                }

                if (fields.contains("9")){
                    shareBody += "\nPrice : "+priceView.getText().toString();
                }
                    // The description is always appended last, on its own line and without a
                    // caption.
                    shareBody += "\n"+description.getText().toString();

                String title = this.title.getText().toString();
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Opens the templates list in selection mode; the chosen template's id comes back in
     * onActivityResult and is passed to loadTemplate.
     */
    private void showTemplatesList(){
        Intent intent = new Intent(getBaseContext(), TemplatesList.class);
        intent.putExtra(Utils.SELECT_LIST_ITEM,true);
        startActivityForResult(intent,Utils.TEMPLATE_REQUEST);
    }
    /**
     * Saves the form and finishes: it checks the title, converts the date parts and the picture,
     * writes all fields in one ContentValues, and updates the row in edit mode or inserts a new
     * one. It then marks sub-tasks completed when needed, refreshes alarms and widgets, and
     * closes.
     */
    void saveTask(){
        String title = this.title.getText().toString().trim();
        // Only a trimmed, non-empty title is accepted; otherwise a snackbar is shown, nothing is
        // written and the screen stays open.
        if (title.length()==0){
            Snackbar snackbar = Snackbar.make(parentLayout, R.string.no_task_title, Snackbar.LENGTH_LONG).setAction("Action", null);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
            snackbar.show();
            return;
        }
        DateSerializer dateSerializer = new DateSerializer();
        ContentValues values = new ContentValues();
        long reminderId = 0 ; 
        // A year of 0 is stored as 0, which onCreate and loadTemplate read back as "no reminder"
        // because they unpack only positive values.
        if (reminderYear > 0){
            DateSerializer ds = new DateSerializer(reminderYear,reminderMonth,reminderDay,reminderHours,reminderMins);
            reminderId = ds.getSerializedDate();
        }
        long dueDateId = 0 ;
        if (dueYear > 0){
            DateSerializer ds = new DateSerializer(dueYear,dueMonth,dueDay,dueHours,dueMins);
            dueDateId = ds.getSerializedDate();
        }

        // PNG is lossless, so the quality argument of 100 does not change the output.
        if(profilePicData != null){
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            profilePicData.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] profilePicBytes = bos.toByteArray();
            values.put("image_one",profilePicBytes);
        }else{
            // An empty blob rather than a missing key clears any stored picture on update;
            // onCreate skips zero-length blobs.
            values.put("image_one",new byte[0]);
        }

        values.put("title", title);
        values.put("description", description.getText().toString());
        values.put("icon", iconName);
        values.put("status", status);
        values.put("project_id", projectId);
        values.put("label_id", labelId);
        values.put("priority_id", priorityId);
        values.put("task_date", dueDateId);
        values.put("parent_task_id", parentId);
        values.put("reminder_date", reminderId);
        values.put("loc_lat", locationLat);
        values.put("loc_long",locationLong);
        values.put("location_name",locationName);
        values.put("contact_id",contactId);
        values.put("is_starred", starred);
        values.put("amount", amount);
        values.put("quantity", quantity);
        values.put("quantity_units", quantityUnits);

        // The update addresses one row by its id-appended URI; the insert goes to the table URI.
        if (is_update) {
            Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
            getContentResolver().update(uri, values, null, null);
        } else {
            // created_date is written only on insert, so editing keeps the original creation date.
            values.put("created_date", dateSerializer.getSerializedDate());
            getContentResolver().insert(TaskOM.CONTENT_URI, values);
        }
        // completing a parent task completes its sub tasks too
        if (is_update && status == Utils.TASK_STATE_COMPLETED) {
            ContentValues val = new ContentValues();
            val.put("status", status);
            // The clause matches rows by parent id only, so every direct child gets the completed
            // status, including rows marked deleted; grandchildren are not changed.
            String where = "parent_task_id = " + Id;
            getContentResolver().update(TaskOM.CONTENT_URI, val, where, null);
        }
        // Runs only after the row is written, followed by a widget refresh, so both follow the
        // saved state.
        Utils.setAlarm(context);
        updateWidget();

        // Finishing here means both a successful insert and an update leave the screen.
        finish();
    }
    @Override
    protected void onPause() {
        // Hides any open keyboard so it does not stay on screen after this activity loses the
        // foreground.
        hideKeyBoard();
        super.onPause();
    }
    /**
     * Hides the soft keyboard for the focused view's window. When nothing has focus, a fresh View
     * is created so getWindowToken still has a receiver.
     */
    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView == null){
            focusedView = new View(context);
        }
        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }
    /**
     * Request code for the phone-contact picker started from showContactsList.
     */
    int SELECT_CONTACT_REQUEST_CODE=3006;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == SELECT_CONTACT_REQUEST_CODE){
            if (resultCode == RESULT_OK){
                // The returned URI points at one phone row, from which the number and display name
                // are read; the cursor is assumed to hold at least one row.
                Uri uri = data.getData();
                String[] projection = {Phone.NUMBER, Contacts.DISPLAY_NAME };
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                cursor.moveToFirst();
                int numberColumnIndex = cursor.getColumnIndex(Phone.NUMBER);
                String number = cursor.getString(numberColumnIndex);
                int nameColumnIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
                String name = cursor.getString(nameColumnIndex);
                cursor.close();
                // Save the picked contact to the app's contacts
                ContentValues values = new ContentValues();
                values.put("contact", number);
                values.put("fname", name);
                // The picked contact is copied into the app's own contacts table, since contactId
                // refers to that table; the id is taken from the new URI as in addNewContact.
                Uri newUri = getContentResolver().insert(ContactOM.CONTENT_URI, values);
                try {
                    String id = newUri.getPathSegments().get(1).toString().trim();
                    contactId = Long.parseLong(id);
                    contactView.setText(name);
                    contactIcon.setColorFilter(Utils.CONTACT_SELECTED_COLOR);
                }catch(Exception ex){ }
            }
        }else if (requestCode == Utils.TEMPLATE_REQUEST && resultCode == Utils.TEMPLATE_RESPONSE){
            try {
                // The template id arrives as a String extra under Utils.TEMPLATE_ID; any failure
                // while reading or loading it is only printed.
                loadTemplate((String)data.getExtras().get(Utils.TEMPLATE_ID));
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }else{
            if (resultCode == RESULT_OK) {
                // user is returning from capturing an image using the camera
                if (requestCode == CAMERA_CAPTURE) {
                    // Some camera apps return a URI and others return only a small bitmap in the
                    // "data" extra; the bitmap case is saved to the media store to get a URI that
                    // can be cropped.
                    camPicUri = data.getData();
                    if (camPicUri == null){
                        Bitmap photo = (Bitmap) data.getExtras().get("data");
                        camPicUri = getImageUri(getApplicationContext(), photo);
                    }
                    cropPic(camPicUri , PIC_CROP_CAMERA);
                } else if (requestCode == GALLERY_PICTURE) {
                    // Gallery images are cropped in place; their URI is not deleted afterwards.
                    galleryPicUri = data.getData();
                    cropPic(galleryPicUri , PIC_CROP_GALLERY);
                }else if (requestCode == PIC_CROP_CAMERA || requestCode == PIC_CROP_GALLERY) {
                    //get the returned data
                    Bundle extras = data.getExtras();
                    //get the cropped bitmap
                    if(extras == null){
                        // When the crop returns no extras, the bitmap is loaded from the result
                        // URI; a missing or unreadable image shows a toast and leaves the previous
                        // picture in place.
                        try {
                            profilePicData = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                        } catch (FileNotFoundException e) {
                            Toast.makeText(context, "Image not found", Toast.LENGTH_SHORT).show();
                            return;
                        } catch (IOException e) {
                            Toast.makeText(context, "Can't read Image ", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }else {
                        // With return-data requested, the cropped bitmap arrives as the "data"
                        // parcelable.
                        profilePicData = extras.getParcelable("data");
                    }
                    updateAttachmentIcon();
                    // The attachment dialog is rebuilt so the new picture is visible.
                    // showAttachmentDialog dismisses any copy already on screen, so only one is
                    // ever open.
                    showAttachmentDialog();
                    // After a camera crop, the camera image in the media store is deleted;
                    // failures are only printed.
                    if(requestCode == PIC_CROP_CAMERA){
                        try{
                            getContentResolver().delete(camPicUri, null, null);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Both URIs are reset so a later cancel cannot delete an image from an earlier
                    // round.
                    camPicUri = null;
                    galleryPicUri = null;
                }
            }else if (resultCode == RESULT_CANCELED){
                // On cancel, the camera image is deleted only for a capture or camera-crop request
                // that still has a URI.
                if ((requestCode == CAMERA_CAPTURE || requestCode == PIC_CROP_CAMERA) && camPicUri != null){
                    try{
                        getContentResolver().delete(camPicUri, null, null);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                camPicUri = null;
                galleryPicUri = null;
            }
        }
    }
    /**
     * Stores the bitmap in the shared image collection through MediaStore.Images.Media.insertImage
     * with the title "Title", and returns that entry's URI parsed from the returned string.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }
    /**
     * Starts the platform crop intent on the given image, passing the caller's request code
     * through so onActivityResult knows whether the source was the camera or the gallery. A
     * missing crop activity shows a toast, and no picture is set.
     */
    void cropPic(Uri picUri , int requestCode) {
        // call the standard crop action intent (the user device may not support it)
        try {
            //Start Crop Activity
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            cropIntent.setDataAndType(picUri, "image/*");
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // Without the low-resolution option, no output size is requested and the crop activity
            // chooses one.
            if(isLowResolutionCrop){
                // indicate output X and Y
                cropIntent.putExtra("outputX", 256);
                cropIntent.putExtra("outputY", 256);
            }
            // retrieve data on return
            cropIntent.putExtra("return-data", true);
            // start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, requestCode);
        }
        // respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Fills the form from a non-deleted template row: text, icon, status, related ids, dates,
     * location, contact, starred and price. Id and is_update are not touched, so the save that
     * follows still inserts or updates according to the current mode; the parent, the picture and
     * the comments are left as they were.
     */
    private void loadTemplate(String templateId){
        String whereCls = " ( is_mark_deleted IS NULL  OR is_mark_deleted != "+Utils.IS_DELETED+" ) " +
                " "
                + " AND _id = ?";
        String orderByCls = "title ASC , task_date ASC " ;
        Cursor data = getBaseContext().getContentResolver().query(TemplateOM.CONTENT_URI, TemplatesList.PROJECTION, whereCls, new String[]{templateId}, orderByCls);
        // An unknown or deleted template id changes nothing.
        if (data.getCount() == 0){
            data.close();
            return;
        }
        data.moveToFirst();
            title.setText(data.getString(data.getColumnIndex("title"))) ;
            description.setText(data.getString(data.getColumnIndex("description"))) ;
            iconName = data.getString(data.getColumnIndex("icon"));
            status = data.getInt(data.getColumnIndex("status"));
            if (status == Utils.TASK_STATE_NOT_STARTED){
                statusIcon.clearColorFilter();
                statusView.setText(R.string.status_not_started);
            }else if (status == Utils.TASK_STATE_UNDER_PROGRESS){
                statusIcon.setColorFilter(Utils.TASK_STATE_UNDER_PROGRESS_COLOR);
                statusView.setText(R.string.status_under_progress);
            }else if (status == Utils.TASK_STATE_COMPLETED){
                statusIcon.setColorFilter(Utils.TASK_STATE_COMPLETED_COLOR);
                statusView.setText(R.string.status_completed);
            }
            projectId = data.getLong(data.getColumnIndex("project_id"));
            String wh = "_id = "+projectId;
            Cursor projects = getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, wh, null, "name ASC");
            if (projects.getCount()>0){
                projects.moveToPosition(0);
                projectView.setText(projects.getString(projects.getColumnIndex("name")));
                projectIcon.setColorFilter(projects.getInt(projects.getColumnIndex("color")));
            }
            try {
                projects.close();
            }catch (Exception e){

            }

            labelId = data.getLong(data.getColumnIndex("label_id"));
            wh = "_id = "+labelId;
            Cursor labels = getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, wh, null, "name ASC");
            if (labels.getCount()>0){
                labels.moveToPosition(0);
                labelView.setText(labels.getString(labels.getColumnIndex("name")));
                labelIcon.setColorFilter(labels.getInt(labels.getColumnIndex("color")));
            }
            try {
                labels.close();
            }catch (Exception e){

            }

            priorityId = data.getLong(data.getColumnIndex("priority_id"));
            wh = "_id = "+priorityId;
            Cursor priorities = getContentResolver().query(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, wh, null, "name ASC");
            if (priorities.getCount()>0){
                priorities.moveToPosition(0);
                priorityView.setText(priorities.getString(priorities.getColumnIndex("name")));
                priorityIcon.setColorFilter(priorities.getInt(priorities.getColumnIndex("color")));
            }
            try {
                priorities.close();
            }catch (Exception e){

            }

            // Date parts are replaced only when the template has a positive date; otherwise the
            // form keeps its current due date and reminder.
            long taskDate = data.getLong(data.getColumnIndex("task_date"));
            if (taskDate > 0 ) {
                DateSerializer date = new DateSerializer(taskDate);
                dueDay = date.getDay();
                dueMonth = date.getMonth();
                dueYear = date.getYear();
                dueHours = date.getHours();
                dueMins = date.getMinutes();
                updateDueDate();
            }

            long reminderDate = data.getLong(data.getColumnIndex("reminder_date"));
            if (reminderDate > 0){
                DateSerializer date = new DateSerializer(reminderDate);
                reminderDay = date.getDay();
                reminderMonth  = date.getMonth();
                reminderYear  = date.getYear();
                reminderHours = date.getHours();
                reminderMins  = date.getMinutes();
                updateReminderDate();
            }

            locationName = data.getString(data.getColumnIndex("location_name"));
            if (locationName==null || locationName.trim().length()==0){
                locationView.setText(R.string.no_location);
            }else{
                locationView.setText(locationName);
            }

            locationLat = data.getString(data.getColumnIndex("loc_lat"));
            locationLong = data.getString(data.getColumnIndex("loc_long"));
            if (locationLat.trim().length()>0){
                locationIcon.setColorFilter(Utils.LOCATION_SELECTED_COLOR);
            }else{
                locationIcon.clearColorFilter();
            }
            contactId = data.getLong(data.getColumnIndex("contact_id"));
            wh = "_id = "+contactId;
            Cursor contacts = getContentResolver().query(ContactOM.CONTENT_URI, CONTACT_PROJECTION, wh, null, "fname ASC ");
            if (contacts.getCount()>0){
                contacts.moveToPosition(0);
                contactView.setText(contacts.getString(contacts.getColumnIndex("fname")));
            }
            if (contacts.getCount()>0){
                contactIcon.setColorFilter(Utils.CONTACT_SELECTED_COLOR);
            }else{
                contactIcon.clearColorFilter();
            }
            try {
                contacts.close();
            }catch (Exception e){
            }

        starred = data.getInt(data.getColumnIndex("is_starred"));
        if (starred == Utils.TASK_STARRED_YES){
            starredView.setText(R.string.yes);
            starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
        }else{
            starredView.setText(R.string.no);
            starredIcon.clearColorFilter();
        }

        amount = data.getDouble(data.getColumnIndex("amount"));
        quantity = data.getString(data.getColumnIndex("quantity"));
        data.close();
            // The price and icon rows are redrawn last, after the template's amount, quantity and
            // icon name are in the fields.
            updatePriceView();
            updateIcon();
    }
    /**
     * Returns true only when GoogleApiAvailability reports SUCCESS. Otherwise it shows one of two
     * snackbars, depending on whether the error can be resolved by the user, and returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                Snackbar snackbar = Snackbar.make(parentLayout, "Google Play Services Not Found", Snackbar.LENGTH_LONG).setAction("Action", null);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                snackbar.show();
            } else {
                Log.i("Tag", "This device is not supported.");
                Snackbar snackbar = Snackbar.make(parentLayout, "This device is not supported for required Google Play Services", Snackbar.LENGTH_LONG).setAction("Action", null);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                snackbar.show();
            }
            return false;
        }
        return true;
    }
    /**
     * The parameter shadows the Id field, so the method acts on the id passed in. With no live
     * direct children the task is deleted at once and the screen closes; otherwise the user
     * chooses how the children are treated.
     */
    void deleteTask(final long Id) {
        // Only direct, non-deleted children are counted and collected; their ids are needed if the
        // user chooses to delete them too.
        String whereCls = "parent_task_id = " + Id + " AND ( is_mark_deleted IS NULL OR is_mark_deleted != " + Utils.IS_DELETED + " )";
        String[] PROJECTION = new String[]{
                "_id",
                "title",
                "_id"
        };
        Cursor data = getContentResolver().query(TaskOM.CONTENT_URI, PROJECTION, whereCls, null, null);
        int count = data.getCount();
        ArrayList<Long> idList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            data.moveToPosition(i);
            idList.add(data.getLong(data.getColumnIndex("_id")));
        }
        try {
            data.close();
        }catch (Exception e){}
        if (count > 0){
            showChildDeletePrompt(Id,idList);
        }else {
            Uri taskUri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
            getContentResolver().delete(taskUri,null,null);
            finish();
        }
    }
    /**
     * Position 0 detaches the children and deletes only the parent; position 1 deletes each listed
     * child by its own URI and then the parent. Both finish the activity, and dismissing the
     * dialog deletes nothing.
     */
    void showChildDeletePrompt(final long Id ,final ArrayList<Long> childIdList){
        final CharSequence[] items = {getResources().getString(R.string.delete_only_parent),
                getResources().getString(R.string.delete_child_also)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if ( item == 0){
                    ContentValues values = new ContentValues();
                    // Detaching sets parent_task_id to "0" on every row that names this parent,
                    // including rows marked deleted, so the children become top-level tasks.
                    values.put("parent_task_id", "0");
                    String where = "parent_task_id = "+Id;
                    getContentResolver().update(TaskOM.CONTENT_URI, values, where, null);

                    Uri taskUri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
                    getContentResolver().delete(taskUri,null,null);
                    finish();
                }else if ( item == 1){
                    for (int i = 0; i < childIdList.size(); i++) {
                        Uri taskUri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, childIdList.get(i));
                        getContentResolver().delete(taskUri,null,null);

                    }
                    Uri taskUri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
                    getContentResolver().delete(taskUri,null,null);
                    finish();
                }
            }
        });
        builder.show();
    }
    /**
     * Sends ACTION_APPWIDGET_UPDATE to WidgetProvider with the ids of all its placed widgets, so
     * each one redraws with the saved data.
     */
    void updateWidget(){
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int ids[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }
}
