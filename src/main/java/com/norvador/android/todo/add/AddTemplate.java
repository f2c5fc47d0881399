/*
 * Lets the user create or edit a stored template, a task-like record with title, description,
 * icon, status, project, label, priority, due and reminder dates, location, contact, starred flag,
 * amount and quantity. onCreate finds every view and then fills the form from one of two sources:
 * an existing template row when the intent carries an "_id" extra, or a task or recurring-task row
 * when it carries the Utils.COPY_FROM_BILL extra. Each row on the form opens a dialog that writes
 * one group of activity fields and redraws that row's label and icon tint. saveTask reads all
 * those fields into ContentValues and either updates the loaded template or inserts a new one
 * under TemplateOM.CONTENT_URI, then finishes. Because the loaders and dialogs write straight into
 * views, the views must be looked up before any loading happens.
 */
package com.norvador.android.todo.add;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fields below are the single source of truth for the form. Dialogs and loaders write them,
 * the update* methods turn them into label text and icon tints, and saveTask copies them column
 * for column into the template row.
 */
public class AddTemplate extends AppCompatActivity {

	/**
	 * Row id of the template being edited. saveTask uses it only when is_update is true, to build
	 * the update URI.
	 */
	long Id = 0;
	/**
	 * Project, label, priority and contact ids all use 0 for "none". Each "no ..." button writes 0
	 * here, and the value is saved unchanged.
	 */
	long projectId = 0;
	long labelId = 0;
	long priorityId = 0;
	long contactId = 0;
	/**
	 * Nothing in this activity assigns it after initialisation, so every save writes an empty
	 * string to quantity_units.
	 */
	String quantityUnits = "";
	
	/**
	 * Empty strings mean no location. showLocationOptions returns at once while locationLat is
	 * blank, and saveTask writes these three strings as they stand.
	 */
	String locationLat = "";
	String locationLong = "";
	String locationName = "";
	String quantity = "";
	
	/**
	 * A value of -1 stands for "no amount". updatePriceView and showPriceDialog test amount > -1
	 * rather than a separate flag, so any real amount must be at least zero.
	 */
	double amount = -1;

	/**
	 * Chooses between update and insert in saveTask. It becomes true only when the "_id" lookup in
	 * onCreate finds a live row. loadFromTask sets it back to false, so a copy always inserts.
	 */
	boolean is_update = false;

	// Toolbar.
	Toolbar toolbar;

	// Components.
	EditText title, description;

	/**
	 * Parts of the due date and time. dueYear == 0 is the "no due date" marker that updateDueDate,
	 * showDueDateDialog and saveTask all test. Months come from and go back to DatePicker, so they
	 * follow its zero-based convention.
	 */
	int dueHours = 0, dueMins = 0, dueDay = 0, dueMonth = 0, dueYear = 0;
	/**
	 * Reminder parts, with the same zero-year marker as the due date. Unlike the due fields,
	 * onCreate gives them no defaults, so a new template starts with no reminder.
	 */
	int reminderHours = 0, reminderMins = 0, reminderDay = 0, reminderMonth = 0, reminderYear = 0;
	/**
	 * Compared against Utils.TASK_STARRED_YES. Until it is loaded or chosen it keeps the int
	 * default of 0, and it is saved as it stands.
	 */
	int starred;
	/**
	 * Holds one of the Utils.TASK_STATE_* values once loaded or picked. Otherwise it keeps its
	 * default of 0, which saveTask writes unchanged.
	 */
	int status;

	/**
	 * This field and packageName are cached so updateIcon and showIconsList can turn a drawable
	 * name string into a resource id with getIdentifier.
	 */
	private Resources resources;
	String packageName;

	/**
	 * Name of a drawable resource, not an id. updateIcon replaces an empty or null value with
	 * "icon_no_icon" before resolving it.
	 */
	String iconName = "";

	// Labels.
	TextView iconView, statusView, projectView, labelView, priorityView, dueDateView, reminderView, locationView, contactView, starredView, priceView;

	ImageView icon, statusIcon, projectIcon, labelIcon, priorityIcon, due_dateIcon, reminderIcon, locationIcon, contactIcon, starredIcon, priceIcon;

	// Layouts.
	RelativeLayout iconLayout, statusLayout, projectLayout, labelLayout, priorityLayout, due_dateLayout, reminderLayout, locationLayout, contactLayout, starredLayout, priceLayout;

	// Date & TimePickers.
	DatePicker.OnDateChangedListener dueDateListener = new DatePicker.OnDateChangedListener() {
		// Fires each time the user moves the due-date picker, so the due fields change while the
		// dialog is still open. The dialog's OK button then only fills gaps and redraws the label.
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			dueYear = year;
			dueMonth = monthOfYear;
			dueDay = dayOfMonth;
		}
	};

	/**
	 * Copies every change of the due-time picker into dueHours and dueMins.
	 */
	TimePicker.OnTimeChangedListener dueTimeListener = new TimePicker.OnTimeChangedListener() {
		public void onTimeChanged(TimePicker view, int hour, int min) {
			dueHours = hour;
			dueMins = min;
		}
	};

	/**
	 * Reminder counterpart of dueDateListener. It is attached in showReminderDialog.
	 */
	DatePicker.OnDateChangedListener reminderDateListener = new DatePicker.OnDateChangedListener() {
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			reminderYear = year;
			reminderMonth = monthOfYear;
			reminderDay = dayOfMonth;
		}
	};

	/**
	 * Reminder counterpart of dueTimeListener.
	 */
	TimePicker.OnTimeChangedListener reminderTimeListener = new TimePicker.OnTimeChangedListener() {
		public void onTimeChanged(TimePicker view, int hour, int min) {
			reminderHours = hour;
			reminderMins = min;
		}
	};

	/**
	 * Builds the form, wires a click handler to each row, loads data from the intent extras,
	 * refreshes the due-date and icon labels, and finally shows or hides rows according to the
	 * user's field preferences.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so that the inflated layout uses the template
		// style rather than the activity's default one.
		setTheme(R.style.template_colors);
		setContentView(R.layout.add_task);
		
		// When the launching intent carries no data URI, it is given the template table's URI.
		// Code that later reads getIntent().getData() therefore always sees one.
		Intent i = getIntent();
		if (i.getData() == null) {
			i.setData( TemplateOM.CONTENT_URI);
		}
		((RelativeLayout) findViewById(R.id.location_layout)).setVisibility(View.GONE);
		
		// The toolbar becomes the action bar, so its home arrow arrives in onOptionsItemSelected
		// as android.R.id.home, which finishes the activity.
		toolbar = (Toolbar) findViewById(R.id.toolbar_2);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("");

		resources = this.getResources();
		packageName = this.getPackageName();
		
		title = (EditText) findViewById(R.id.task_title);
		description = (EditText) findViewById(R.id.task_desc);
		
		// The floating button is the only save path; saveTask validates the title before writing
		// anything.
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveTask();
			}
		});
		// Labels.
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
		
		// Icons.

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
		
		// Layouts.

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
		
		// The add_task layout is shared with task screens. Rows with no meaning for a template
		// (parent, comments, last edit date) are hidden here. The last edit date is shown again
		// when an existing template is loaded.
		RelativeLayout parent_layout = (RelativeLayout) findViewById(R.id.parent_layout);
		RelativeLayout comments_layout = (RelativeLayout) findViewById(R.id.comments_layout);
		
		parent_layout.setVisibility(View.GONE);
		TextView parent_border = (TextView) findViewById(R.id.parent_border);
		parent_border.setVisibility(View.GONE);
		comments_layout.setVisibility(View.GONE);
		((TextView) findViewById(R.id.last_edit_date)).setVisibility(View.GONE);

		// A new template's due date defaults to whatever a no-argument DateSerializer reports.
		// Because dueYear is then non-zero, the form opens with a due date set until the user
		// chooses "no due date" or loaded data replaces it.
		DateSerializer dateSerializer = new DateSerializer();
		dueDay = dateSerializer.getDay();
		dueMonth = dateSerializer.getMonth();
		dueYear = dateSerializer.getYear();
		dueHours = dateSerializer.getHours();
		dueMins = dateSerializer.getMinutes();
		
		
		// On clicks.

		iconLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showIconsList();
			}
		});
		
		// Each row's click handler only opens its dialog. The dialog's buttons then update the
		// matching fields and the row label.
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

		// If update.
		if (i.hasExtra("_id")) {
			// Edit mode: the template id arrives as a string extra and is bound as a selection
			// argument. Rows whose is_mark_deleted equals Utils.IS_DELETED are excluded, so a
			// deleted template opens as a blank new one.
			String template_id = getIntent().getStringExtra("_id");
			String selection = " ( is_mark_deleted IS NULL  OR is_mark_deleted != " 
					+ Utils.IS_DELETED + " )  AND _id = ?";
			Cursor cursor = getContentResolver().query(TemplateOM.CONTENT_URI,
					TemplatesList.PROJECTION, selection, new String[] { template_id },
					"title ASC , task_date ASC ");
			// With no matching row, is_update stays false and saving will insert a new template
			// instead.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				is_update = true;
				Id = cursor.getLong(cursor.getColumnIndex("_id"));
				// Texts.
				title.setText(cursor.getString(cursor.getColumnIndex("title")));
				description.setText(cursor.getString(cursor.getColumnIndex("description")));
				// Icon.
				iconName = cursor.getString(cursor.getColumnIndex("icon"));
				status = cursor.getInt(cursor.getColumnIndex("status"));
				// A status value that matches none of the three states leaves the status label at
				// the layout's default text and the icon untinted.
				if(status == Utils.TASK_STATE_NOT_STARTED) {
					statusIcon.clearColorFilter();
					statusView.setText(R.string.status_not_started);
				} else if(status == Utils.TASK_STATE_UNDER_PROGRESS) {
					statusIcon.setColorFilter(Utils.TASK_STATE_UNDER_PROGRESS_COLOR);
					statusView.setText(R.string.status_under_progress);
				} else if(status == Utils.TASK_STATE_COMPLETED) {
					statusIcon.setColorFilter(Utils.TASK_STATE_COMPLETED_COLOR);
					statusView.setText(R.string.status_completed);
				}
				// Project.
				projectId = cursor.getLong(cursor.getColumnIndex("project_id"));
				// Only the project id is stored on the template, so its name and colour are
				// fetched separately. If the project no longer exists, the row keeps its default
				// text, but projectId keeps the loaded value and is saved back.
				String project_selection = "_id = " + projectId;
				Cursor cursor_proj = getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, 
						project_selection, null, "name ASC");
				if (cursor_proj.getCount() > 0) {
					cursor_proj.moveToPosition(0);
					projectView.setText(cursor_proj.getString(cursor_proj.getColumnIndex("name")));
					projectIcon.setColorFilter(cursor_proj.getInt(cursor_proj.getColumnIndex("color")));
				}
				// Any failure while closing is ignored, so a close error never stops the form from
				// loading.
				try {
					cursor_proj.close();
				} catch (Exception e) {
				}
				
				// Label.
				labelId = cursor.getLong(cursor.getColumnIndex("label_id"));
				String label_selection = "_id = " + labelId;
				Cursor cursor_label = getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, 
						label_selection, null, "name ASC");
				if (cursor_label.getCount() > 0) {
					cursor_label.moveToPosition(0);
					labelView.setText(cursor_label.getString(cursor_label.getColumnIndex("name")));
					labelIcon.setColorFilter(cursor_label.getInt(cursor_label.getColumnIndex("color")));
				}
				try {
					cursor_label.close();
				} catch (Exception e) {
				}

				// Priority.
				priorityId = cursor.getLong(cursor.getColumnIndex("priority_id"));
				String priority_selection = "_id = " + priorityId;
				Cursor cursor_priority = getContentResolver().query(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, 
						priority_selection, null, "name ASC");
				if (cursor_priority.getCount() > 0) {
					cursor_priority.moveToPosition(0);
					priorityView.setText(cursor_priority.getString(cursor_priority.getColumnIndex("name")));
					priorityIcon.setColorFilter(cursor_priority.getInt(cursor_priority.getColumnIndex("color")));
				}
				try {
					cursor_priority.close();
				} catch (Exception e) {
				}

				// Due Date & Reminder Date.
				long taskDate = cursor.getLong(cursor.getColumnIndex("task_date"));
				Log.i("Tag", taskDate + " -dueDate ");
				if (taskDate > 0L) {
					DateSerializer ds = new DateSerializer(taskDate);
					dueDay = ds.getDay();
					dueMonth = ds.getMonth();
					dueYear = ds.getYear();
					dueHours = ds.getHours();
					dueMins = ds.getMinutes();
				}
				long reminderDate = cursor.getLong(cursor.getColumnIndex("reminder_date"));
				Log.i("Tag", reminderDate + " -reminder ");
				// The reminder label is redrawn only here, so a template without a reminder keeps
				// the layout's own reminder text.
				if (reminderDate > 0L) {
					DateSerializer ds = new DateSerializer(reminderDate);
					reminderDay = ds.getDay();
					reminderMonth = ds.getMonth();
					reminderYear = ds.getYear();
					reminderHours = ds.getHours();
					reminderMins = ds.getMinutes();

					updateReminderDate();
				}

				// Location.
				locationName = cursor.getString(cursor.getColumnIndex("location_name"));
				if(locationName == null || locationName.trim().length() == 0) {
					locationView.setText(R.string.no_location);
				} else {
					locationView.setText(locationName);
				}
				
				locationLat = cursor.getString(cursor.getColumnIndex("loc_lat"));
				locationLong = cursor.getString(cursor.getColumnIndex("loc_long"));
				// Only the latitude decides whether the location icon is tinted; the longitude is
				// not checked.
				if(locationLat.trim().length() > 0) {
					locationIcon.setColorFilter(Utils.LOCATION_SELECTED_COLOR);
				} else {
					locationIcon.clearColorFilter();
				}
				// Contact.
				contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
				String contact_selection = "_id = " + contactId;
				// The contact name comes from the app's own contact table (ContactOM), not the
				// system contacts. The icon is tinted only when that row still exists.
				Cursor contact_cursor = getContentResolver().query(ContactOM.CONTENT_URI, CONTACT_PROJECTION, 
						contact_selection, null, "fname ASC ");
				if(contact_cursor.getCount() > 0) {
					contact_cursor.moveToPosition(0);
					contactView.setText(contact_cursor.getString(contact_cursor.getColumnIndex("fname")));
				}
				if(contact_cursor.getCount() > 0) {
					contactIcon.setColorFilter(Utils.CONTACT_SELECTED_COLOR);
				} else {
					contactIcon.clearColorFilter();
				}
				try {
					contact_cursor.close();
				} catch (Exception e) {
				}
				// Any stored value other than TASK_STARRED_YES is shown as "no" but kept in
				// starred as read.
				starred = cursor.getInt(cursor.getColumnIndex("is_starred"));
				if(starred == Utils.TASK_STARRED_YES) {
					starredView.setText(R.string.yes);
					starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
				} else {
					starredView.setText(R.string.no);
					starredIcon.clearColorFilter();
				}

				
				// A stored amount of -1 reproduces the "no amount" state, and updatePriceView then
				// shows "no price" if quantity is also empty.
				amount = cursor.getDouble(cursor.getColumnIndex("amount"));
				quantity = cursor.getString(cursor.getColumnIndex("quantity"));
				updatePriceView();
				TextView last_edit_date = (TextView) findViewById(R.id.last_edit_date);
				// The modified date is shown as the raw column string, with no date formatting
				// applied.
				last_edit_date.setText("Modified Date : " + cursor.getString(cursor.getColumnIndex("modified_date")));
				last_edit_date.setVisibility(View.VISIBLE);
			}
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
		
		// This runs after the edit-mode block. If both extras are present, the copied task's
		// values overwrite the template's and is_update becomes false, so saving creates a new
		// template.
		if(i.hasExtra(Utils.COPY_FROM_BILL)) {
			String task_id =getIntent().getStringExtra(Utils.COPY_FROM_BILL);
			loadFromTask(task_id);
		}

		// Both labels are refreshed last so they show whichever source set the fields: the
		// defaults, the template, or the copied task.
		updateDueDate();
		updateIcon();
		
		// Each row is shown only when its string key is in the preference list. For example, a
		// list without "3" hides the label row and its border line.
		ArrayList<String> fields = Preferences.getTaskFieldsVal(getBaseContext());
		if(fields.contains("1")) {
			iconLayout.setVisibility(View.VISIBLE);
			TextView icon_border = (TextView) findViewById(R.id.icon_border);
			icon_border.setVisibility(View.VISIBLE);
		} else {
			iconLayout.setVisibility(View.GONE);
			TextView icon_border = (TextView) findViewById(R.id.icon_border);
			icon_border.setVisibility(View.GONE);
		}
		
		if(fields.contains("3")) {
			labelLayout.setVisibility(View.VISIBLE);
			TextView label_border = (TextView) findViewById(R.id.label_border);
			label_border.setVisibility(View.VISIBLE);
		} else {
			labelLayout.setVisibility(View.GONE);
			TextView label_border = (TextView) findViewById(R.id.label_border);
			label_border.setVisibility(View.GONE);
		}
		
		if(fields.contains("4")) {
			projectLayout.setVisibility(View.VISIBLE);
			TextView project_border = (TextView) findViewById(R.id.project_border);
			project_border.setVisibility(View.VISIBLE);
		} else {
			projectLayout.setVisibility(View.GONE);
			TextView project_border = (TextView) findViewById(R.id.project_border);
			project_border.setVisibility(View.GONE);
		}
		
		if(fields.contains("5")) {
			priorityLayout.setVisibility(View.VISIBLE);
			TextView priority_border = (TextView) findViewById(R.id.priority_border);
			priority_border.setVisibility(View.VISIBLE);
		} else {
			priorityLayout.setVisibility(View.GONE);
			TextView priority_border = (TextView) findViewById(R.id.priority_border);
			priority_border.setVisibility(View.GONE);
		}
		// The location row and its border are hidden whatever the preferences say, matching the
		// earlier GONE on the same layout.
		locationLayout.setVisibility(View.GONE);
		TextView location_border = (TextView) findViewById(R.id.location_border);
		location_border.setVisibility(View.GONE);
		if(fields.contains("7")) {
			contactLayout.setVisibility(View.VISIBLE);
			TextView contact_border = (TextView) findViewById(R.id.contact_border);
			contact_border.setVisibility(View.VISIBLE);
		} else {
			contactLayout.setVisibility(View.GONE);
			TextView contact_border = (TextView) findViewById(R.id.contact_border);
			contact_border.setVisibility(View.GONE);
		}
		if(fields.contains("8")) {
			starredLayout.setVisibility(View.VISIBLE);
			TextView starred_border = (TextView) findViewById(R.id.starred_border);
			starred_border.setVisibility(View.VISIBLE);
		} else {
			starredLayout.setVisibility(View.GONE);
			TextView starred_border = (TextView) findViewById(R.id.starred_border);
			starred_border.setVisibility(View.GONE);
		}
		if(fields.contains("9")) {
			priceLayout.setVisibility(View.VISIBLE);
			TextView price_border = (TextView) findViewById(R.id.price_border);
			price_border.setVisibility(View.VISIBLE);
		} else {
			priceLayout.setVisibility(View.GONE);
			TextView price_border = (TextView) findViewById(R.id.price_border);
			price_border.setVisibility(View.GONE);
		}
		// The comments row needs both the "10" preference and an existing template; a new or
		// copied template never shows it.
		if(fields.contains("10")) {
			if(is_update) {
				comments_layout.setVisibility(View.VISIBLE);
			} else {
				comments_layout.setVisibility(View.GONE);
			}
		} else {
			comments_layout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the form from a task or recurring-task row so it can be saved as a new template. It
	 * touches the same fields and views as the edit-mode block in onCreate, but leaves the
	 * modified-date row hidden.
	 */
	private void loadFromTask(String task_id) {
		String selection = " ( is_mark_deleted IS NULL  OR is_mark_deleted != " 
				+ Utils.IS_DELETED + " )  AND _id = ?";
		// With the from_recursive flag the id is a recurring definition's, read from its own table.
		boolean fromRecursive = getIntent().getBooleanExtra("from_recursive", false);
		Cursor cursor = getContentResolver().query(fromRecursive ? RecursiveTaskOM.CONTENT_URI : TaskOM.CONTENT_URI,
				fromRecursive ? RecursiveList.PROJECTION : TasksListView.PROJECTION, selection, new String[] { task_id }, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Forcing insert mode keeps a save from updating a template whose id happens to equal
			// the source task's id.
			is_update = false;
			// Id now holds the source row's id, but saveTask reads it only in update mode, so it
			// does not reach the inserted template.
			Id = cursor.getLong(cursor.getColumnIndex("_id"));
			Log.i("Tag", "ID:" + Id);
			// Texts.
			title.setText(cursor.getString(cursor.getColumnIndex("title")));
			description.setText(cursor.getString(cursor.getColumnIndex("description")));
			// Icon.
			iconName = cursor.getString(cursor.getColumnIndex("icon"));
			// The icon is drawn here as soon as it is read; onCreate draws it again afterwards
			// with the same name.
			updateIcon();
			// Status
			status = cursor.getInt(cursor.getColumnIndex("status"));
			if(status == Utils.TASK_STATE_NOT_STARTED) {
				statusIcon.clearColorFilter();
				statusView.setText(R.string.status_not_started);
			} else if(status == Utils.TASK_STATE_UNDER_PROGRESS) {
				statusIcon.setColorFilter(Utils.TASK_STATE_UNDER_PROGRESS_COLOR);
				statusView.setText(R.string.status_under_progress);
			} else if(status == Utils.TASK_STATE_COMPLETED) {
				statusIcon.setColorFilter(Utils.TASK_STATE_COMPLETED_COLOR);
				statusView.setText(R.string.status_completed);
			}
			// Project.
			projectId = cursor.getLong(cursor.getColumnIndex("project_id"));
			String project_selection = "_id = " + projectId;
			Cursor cursor_proj = getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, 
					project_selection, null, "name ASC");
			if (cursor_proj.getCount() > 0) {
				cursor_proj.moveToPosition(0);
				projectView.setText(cursor_proj.getString(cursor_proj.getColumnIndex("name")));
				projectIcon.setColorFilter(cursor_proj.getInt(cursor_proj.getColumnIndex("color")));
			}
			try {
				cursor_proj.close();
			} catch (Exception e) {
			}
			
			// Label.
			labelId = cursor.getLong(cursor.getColumnIndex("label_id"));
			String label_selection = "_id = " + labelId;
			Cursor cursor_label = getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, 
					label_selection, null, "name ASC");
			if (cursor_label.getCount() > 0) {
				cursor_label.moveToPosition(0);
				labelView.setText(cursor_label.getString(cursor_label.getColumnIndex("name")));
				labelIcon.setColorFilter(cursor_label.getInt(cursor_label.getColumnIndex("color")));
			}
			try {
				cursor_label.close();
			} catch (Exception e) {
			}

			// Priority.
			priorityId = cursor.getLong(cursor.getColumnIndex("priority_id"));
			String priority_selection = "_id = " + priorityId;
			Cursor cursor_priority = getContentResolver().query(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, 
					priority_selection, null, "name ASC");
			if (cursor_priority.getCount() > 0) {
				cursor_priority.moveToPosition(0);
				priorityView.setText(cursor_priority.getString(cursor_priority.getColumnIndex("name")));
				priorityIcon.setColorFilter(cursor_priority.getInt(cursor_priority.getColumnIndex("color")));
			}
			try {
				cursor_priority.close();
			} catch (Exception e) {
			}

			// Due Date & Reminder Date.
			long taskDate = cursor.getLong(cursor.getColumnIndex("task_date"));
			// As in edit mode, a missing task date keeps the defaults from onCreate.
			if (taskDate > 0L) {
				DateSerializer ds = new DateSerializer(taskDate);
				dueDay = ds.getDay();
				dueMonth = ds.getMonth();
				dueYear = ds.getYear();
				dueHours = ds.getHours();
				dueMins = ds.getMinutes();
			}
			// A recurring row's reminder_date holds a REMINDER_BEFORE_* code, not a date: skipped.
			long reminderDate = fromRecursive ? 0 : cursor.getLong(cursor.getColumnIndex("reminder_date"));
			if (reminderDate > 0L) {
				DateSerializer ds = new DateSerializer(reminderDate);
				reminderDay = ds.getDay();
				reminderMonth = ds.getMonth();
				reminderYear = ds.getYear();
				reminderHours = ds.getHours();
				reminderMins = ds.getMinutes();

				updateReminderDate();
			}

			// Location.
			locationName = cursor.getString(cursor.getColumnIndex("location_name"));
			if(locationName == null || locationName.trim().length() == 0) {
				locationView.setText(R.string.no_location);
			} else {
				locationView.setText(locationName);
			}
			
			locationLat = cursor.getString(cursor.getColumnIndex("loc_lat"));
			locationLong = cursor.getString(cursor.getColumnIndex("loc_long"));
			if(locationLat.trim().length() > 0) {
				locationIcon.setColorFilter(Utils.LOCATION_SELECTED_COLOR);
			} else {
				locationIcon.clearColorFilter();
			}
			// Contact.
			contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
			String contact_selection = "_id = " + contactId;
			Cursor contact_cursor = getContentResolver().query(ContactOM.CONTENT_URI, CONTACT_PROJECTION, 
					contact_selection, null, "fname ASC ");
			if(contact_cursor.getCount() > 0) {
				contact_cursor.moveToPosition(0);
				contactView.setText(contact_cursor.getString(contact_cursor.getColumnIndex("fname")));
			}
			if(contact_cursor.getCount() > 0) {
				contactIcon.setColorFilter(Utils.CONTACT_SELECTED_COLOR);
			} else {
				contactIcon.clearColorFilter();
			}
			try {
				contact_cursor.close();
			} catch (Exception e) {
			}
			starred = cursor.getInt(cursor.getColumnIndex("is_starred"));
			if(starred == Utils.TASK_STARRED_YES) {
				starredView.setText(R.string.yes);
				starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
			} else {
				starredView.setText(R.string.no);
				starredIcon.clearColorFilter();
			}

			
			// A quantity read as null here would reach updatePriceView, which calls
			// quantity.length().
			amount = cursor.getDouble(cursor.getColumnIndex("amount"));
			quantity = cursor.getString(cursor.getColumnIndex("quantity"));
			updatePriceView();
			
		}
		try {
			cursor.close();
		} catch (Exception e) {
		}
	}
	
	// Show and update icons list.
	private void showIconsList() {
		// Opens a grid of every category icon. Tapping one stores its name, redraws the icon row
		// and closes the grid.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.grid_layout, (ViewGroup) findViewById(R.id.gridview));

		AlertDialog.Builder dialog = new AlertDialog.Builder(AddTemplate.this, R.style.Default_Popup);
		dialog.setView(dialogView);
		final Dialog alert = dialog.create();

		GridView gridView = (GridView) dialogView.findViewById(R.id.gridview);

		ArrayList<Integer> drawableIds = new ArrayList<Integer>();

		// The drawable id list is built in the same order as Utils.getCategriesIcon(). This lets a
		// grid position map straight back to a name by index in the click handler.
		String categriesIcon[] = Utils.getCategriesIcon();
		for (int i = 0; i < categriesIcon.length; i++) {
			drawableIds.add(resources.getIdentifier(categriesIcon[i], "drawable", packageName));
		}

		gridView.setPadding(0, 0, 0, 0);
		// The column width is 43 dp converted to pixels for the current screen density. For
		// example, on a density of 2.0 it becomes 86 px.
		gridView.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, getResources().getDisplayMetrics()));
		gridView.setAdapter(new IconsGridListAdapter(AddTemplate.this, drawableIds));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// The array is fetched again rather than captured, so position must index the same
				// order used to build drawableIds.
				String[] categriesIcon = Utils.getCategriesIcon();
				iconName = categriesIcon[position];
				updateIcon();
				alert.dismiss();
			}
		});

		alert.show();
	}

	// Update the selected icon to the icon image view.
	private void updateIcon() {
		
		// Resolves iconName to a drawable and a readable caption, replacing a blank or null name
		// with "icon_no_icon" first.
		if(iconName == null || iconName.trim().length() == 0) {
			iconName = "icon_no_icon";
		}
		
		Log.i("Tag", "Icon: " + iconName);

		icon.setImageResource(resources.getIdentifier(iconName, "drawable", packageName));

		// The caption strips the "icon_" prefix and turns underscores into spaces. For example,
		// "icon_no_icon" becomes "no icon".
		iconView.setText(iconName.replace("icon_", "").replace("_", " "));

		iconView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
	}
	
	// Show the status list popup.
	void showStatusList() {

		// Shows three fixed status choices. The item index maps to state: 0 is not started with no
		// tint, 1 is under progress and 2 is completed, each with its own tint colour.
		final CharSequence[] items = { getResources().getString(R.string.status_not_started),
				getResources().getString(R.string.status_under_progress),
				getResources().getString(R.string.status_completed) };
		
		AlertDialog.Builder builder = new AlertDialog.Builder(AddTemplate.this, R.style.Default_Popup);

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				statusView.setText(items[item]);
				if(item == 0) {
					status = Utils.TASK_STATE_NOT_STARTED;
					statusIcon.clearColorFilter();
				} else if(item == 1) {
					statusIcon.setColorFilter(Utils.TASK_STATE_UNDER_PROGRESS_COLOR);
					status = Utils.TASK_STATE_UNDER_PROGRESS;
				} else if(item == 2) {
					statusIcon.setColorFilter(Utils.TASK_STATE_COMPLETED_COLOR);
					status = Utils.TASK_STATE_COMPLETED;
				}
			}
		});
		builder.show();
	}

	// Show the select project list popup.
	void showProjectsList() {
				// Shows live top-level projects as groups with their live direct children beneath.
				// A tap stores the list's id for the row and tints the icon; the first button
				// clears the project and the second only closes the dialog.
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View dialogView = inflater.inflate(R.layout.dialog_expandable_list_layout, (ViewGroup) findViewById(R.id.list_layout));
				AlertDialog.Builder dialog = new AlertDialog.Builder(AddTemplate.this, R.style.Default_Popup);
				dialog.setView(dialogView);
				final Dialog alert = dialog.create();
				ExpandableListView projects = (ExpandableListView) dialogView.findViewById(R.id.expandable_list);
				
				// Top level means parent_project_id is 0, NULL or the empty string. All three
				// forms are accepted because any of them may mark a project with no parent.
				String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND ( parent_project_id = 0 OR parent_project_id IS NULL OR parent_project_id = '' )";
				Cursor cursor = getBaseContext().getContentResolver().query(
						ProjectOM.CONTENT_URI, ProjectsList.PROJECTION,
						selection, null, "name ASC");

				List<SlideMenuListItemOM> projectList = new ArrayList<SlideMenuListItemOM>();
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					SlideMenuListItemOM item = new SlideMenuListItemOM();
					item.setName(cursor.getString(cursor
							.getColumnIndex("name")));
					item.setColor(cursor.getInt(cursor
							.getColumnIndex("color")));
					item.setItemType(Utils.ITEM_TYPE_PROJECT);
					item.setItemId(cursor.getLong(cursor
							.getColumnIndex("_id")));
					
					// One extra query runs per top-level project. Only one level of children is
					// loaded, so deeper sub-projects never appear in the list.
					ArrayList<SlideMenuListItemOM> child_items = getChildProjects(cursor.getLong(cursor.getColumnIndex("_id")));
					if(child_items.size() > 0) {
						item.setChildItems(child_items);
					}
					projectList.add(item);
				}
				try {
					cursor.close();
				} catch (Exception e) {
				}
				LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(
						getBaseContext(), projectList, projects,
						R.drawable.project, R.drawable.project,
						R.layout.label_list_item, R.layout.label_list_item);
				projects.setAdapter(adapter);
				projects.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
						projects.setDivider(new ColorDrawable(getResources()
								.getColor(R.color.list_divider)));
						projects.setDividerHeight(1);
						// projectId comes from the id the ExpandableListView passes in, which the
						// adapter supplies. The name and colour come from the item stored as the
						// row view's tag.
						projects.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
							public boolean onChildClick(ExpandableListView parent, View v, 
									int groupPosition, int childPosition, long id) {
								SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
								projectView.setText(item.getName());
								projectId = id;
								projectIcon.setColorFilter(item.getColor());
								alert.dismiss();
								return true;
							}
						});
						// Returning true consumes the group click, so tapping a parent selects it
						// and closes the dialog instead of expanding or collapsing it.
						projects.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
							public boolean onGroupClick(ExpandableListView arg0, View v, int groupPosition,
									long id) {
								SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
								projectView.setText(item.getName());
								projectId = id;
								projectIcon.setColorFilter(item.getColor());
								alert.dismiss();
								return true;
							}
						});
						// With the sub-item preference on, every group starts expanded. Because
						// group clicks are consumed, this is the only way children become visible.
						if (Preferences.getIsShowSubTask(AddTemplate.this)) {
							for (int i = 0; i < adapter.getGroupCount(); i++) {
								projects.expandGroup(i);
							}
						}
						Button yes_button = (Button) dialogView.findViewById(R.id.yes_button);
						Button no_button = (Button) dialogView.findViewById(R.id.no_button);
						// The left button is relabelled so that it clears the project, setting
						// projectId back to the 0 marker.
						yes_button.setText(R.string.no_project);
						no_button.setText(R.string.cancel);
						yes_button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								projectView.setText(R.string.no_project);
								projectId = 0;
								projectIcon.clearColorFilter();
								alert.dismiss();
							}
						});
						no_button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								alert.dismiss();
							}
						});
						alert.show();
			}
	
	/**
	 * Returns the live projects whose parent_project_id equals parent_id, sorted by name. The list
	 * is empty, never null, when there are none.
	 */
	ArrayList<SlideMenuListItemOM> getChildProjects(long parent_id) {
		ArrayList<SlideMenuListItemOM> childProjects = new ArrayList<SlideMenuListItemOM>();
		String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND parent_project_id = " + parent_id;
		Cursor cursor = getBaseContext().getContentResolver().query(
						ProjectOM.CONTENT_URI, ProjectsList.PROJECTION,
						selection, null, "name ASC");
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			SlideMenuListItemOM item = new SlideMenuListItemOM();
			item.setName(cursor.getString(cursor
					.getColumnIndex("name")));
			item.setColor(cursor.getInt(cursor
					.getColumnIndex("color")));
			item.setItemType(Utils.ITEM_TYPE_PROJECT);
			item.setItemId(cursor.getLong(cursor
					.getColumnIndex("_id")));
			childProjects.add(item);
		}
		try {
			cursor.close();
		} catch (Exception e) {
		}
		return childProjects;
	}

	
	// Show the labels list popup.

	void showLabelsList() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.dialog_expandable_list_layout, (ViewGroup) findViewById(R.id.list_layout));
		AlertDialog.Builder dialog = new AlertDialog.Builder(AddTemplate.this, R.style.Default_Popup);
		dialog.setView(dialogView);
		final Dialog alert = dialog.create();
		ExpandableListView labels = (ExpandableListView) dialogView.findViewById(R.id.expandable_list);
		
		// The same three "no parent" forms as for projects are accepted for parent_label_id.
		String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND ( parent_label_id = 0 OR parent_label_id IS NULL OR parent_label_id = '' )";
		Cursor cursor = getBaseContext().getContentResolver().query(
				LabelOM.CONTENT_URI, LabelsList.PROJECTION,
				selection, null, "name ASC");

		List<SlideMenuListItemOM> labels_list = new ArrayList<SlideMenuListItemOM>();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			SlideMenuListItemOM item = new SlideMenuListItemOM();
			item.setName(cursor.getString(cursor
					.getColumnIndex("name")));
			item.setColor(cursor.getInt(cursor
					.getColumnIndex("color")));
			item.setItemType(Utils.ITEM_TYPE_LABEL);
			item.setItemId(cursor.getLong(cursor
					.getColumnIndex("_id")));
			ArrayList<SlideMenuListItemOM> child_items = getChildLabels(cursor.getLong(cursor.getColumnIndex("_id")));
			if(child_items.size() > 0) {
				item.setChildItems(child_items);
			}
			labels_list.add(item);
		}
		try {
			cursor.close();
		} catch (Exception e) {
		}
		LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(
				getBaseContext(), labels_list, labels,
				R.drawable.label, R.drawable.label,
				R.layout.label_list_item, R.layout.label_list_item);
		labels.setAdapter(adapter);
		labels.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
				labels.setDivider(new ColorDrawable(getResources()
						.getColor(R.color.list_divider)));
				labels.setDividerHeight(1);
				labels.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent, View v, 
							int groupPosition, int childPosition, long id) {
						SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
						labelView.setText(item.getName());
						labelId = id;
						labelIcon.setColorFilter(item.getColor());
						alert.dismiss();
						return true;
					}
				});
				labels.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					public boolean onGroupClick(ExpandableListView arg0, View v, int groupPosition,
							long id) {
						SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
						labelView.setText(item.getName());
						labelId = id;
						labelIcon.setColorFilter(item.getColor());
						alert.dismiss();
						return true;
					}
				});
				if (Preferences.getIsShowSubTask(AddTemplate.this)) {
					for (int i = 0; i < adapter.getGroupCount(); i++) {
						labels.expandGroup(i);
					}
				}
				Button yes_button = (Button) dialogView.findViewById(R.id.yes_button);
				Button no_button = (Button) dialogView.findViewById(R.id.no_button);
				yes_button.setText(R.string.no_label);
				no_button.setText(R.string.cancel);
				yes_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						labelView.setText(R.string.no_label);
						labelId = 0;
						labelIcon.clearColorFilter();
						alert.dismiss();
					}
				});
				no_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						alert.dismiss();
					}
				});
				alert.show();
	}

	/**
	 * Label counterpart of getChildProjects, with the same deleted-row filter and name order.
	 */
	ArrayList<SlideMenuListItemOM> getChildLabels(long parent_id) {
		ArrayList<SlideMenuListItemOM> labels_list = new ArrayList<SlideMenuListItemOM>();
		String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND parent_label_id = " + parent_id;
	    Cursor cursor = getBaseContext().getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, 
	    		selection, null, "name ASC");
	    for (int i = 0; i < cursor.getCount(); i++) {
	    	cursor.moveToPosition(i);
	    	SlideMenuListItemOM item = new SlideMenuListItemOM();
	    	item.setName(cursor.getString(cursor.getColumnIndex("name")));	
	    	item.setColor(cursor.getInt(cursor.getColumnIndex("color")));
	    	item.setItemType(Utils.ITEM_TYPE_LABEL);
	    	item.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
	    	labels_list.add(item);
	    }
	    try {
	    	cursor.close();
	    } catch(Exception e) {}
	    return labels_list;
	}
	
	// Show the priorities list popup.

	void showPrioritiesList() {
		// Priorities have no hierarchy, so each group has no child items. The expandable list and
		// its click handlers are reused only to match the other pickers.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.dialog_expandable_list_layout, (ViewGroup) findViewById(R.id.list_layout));
		AlertDialog.Builder dialog = new AlertDialog.Builder(AddTemplate.this, R.style.Default_Popup);
		dialog.setView(dialogView);
		final Dialog alert = dialog.create();
		ExpandableListView priorities = (ExpandableListView) dialogView.findViewById(R.id.expandable_list);
		
		// Only deleted priorities are filtered out here; there is no parent test.
		String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
		Cursor cursor = getBaseContext().getContentResolver().query(
				PriorityOM.CONTENT_URI, PriorityList.PROJECTION,
				selection, null, "name ASC");

		List<SlideMenuListItemOM> priorityList = new ArrayList<SlideMenuListItemOM>();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			SlideMenuListItemOM item = new SlideMenuListItemOM();
			item.setName(cursor.getString(cursor
					.getColumnIndex("name")));
			item.setColor(cursor.getInt(cursor
					.getColumnIndex("color")));
			item.setItemType(Utils.ITEM_TYPE_PRIORITY);
			item.setItemId(cursor.getLong(cursor
					.getColumnIndex("_id")));
			priorityList.add(item);
		}
		try {
			cursor.close();
		} catch (Exception e) {
		}
		LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(
				getBaseContext(), priorityList, priorities,
				R.drawable.priority, R.drawable.priority,
				R.layout.label_list_item, R.layout.label_list_item);
				priorities.setAdapter(adapter);
				priorities.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
				priorities.setDivider(new ColorDrawable(getResources()
						.getColor(R.color.list_divider)));
				priorities.setDividerHeight(1);
				priorities.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent, View v, 
							int groupPosition, int childPosition, long id) {
						SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
						priorityView.setText(item.getName());
						priorityId = id;
						priorityIcon.setColorFilter(item.getColor());
						alert.dismiss();
						return true;
					}
				});
				priorities.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					public boolean onGroupClick(ExpandableListView arg0, View v, int groupPosition,
							long id) {
						SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
						priorityView.setText(item.getName());
						priorityId = id;
						priorityIcon.setColorFilter(item.getColor());
						alert.dismiss();
						return true;
					}
				});
				if (Preferences.getIsShowSubTask(AddTemplate.this)) {
					for (int i = 0; i < adapter.getGroupCount(); i++) {
						priorities.expandGroup(i);
					}
				}
				Button yes_button = (Button) dialogView.findViewById(R.id.yes_button);
				Button no_button = (Button) dialogView.findViewById(R.id.no_button);
				yes_button.setText(R.string.no_priority);
				no_button.setText(R.string.cancel);
				yes_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						priorityView.setText(R.string.no_priority);
						priorityId = 0;
						priorityIcon.clearColorFilter();
						alert.dismiss();
					}
				});
				no_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						alert.dismiss();
					}
				});
				alert.show();
	}

	// Show the due date popup.

	void showDueDateDialog() {
		// Opens the shared date/time dialog for the due date. The date page shows first, and the
		// two header texts switch between the date and time pickers.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.date_time_layout, (ViewGroup) findViewById(R.id.linearLayout1));
		AlertDialog.Builder dialog = new AlertDialog.Builder(AddTemplate.this, R.style.Default_Popup);
		dialog.setView(dialogView);
	
		final Dialog alert = dialog.create();
		alert.setTitle(R.string.due_date);
		
		Button ok = (Button) dialogView.findViewById(R.id.ok);
		Button cancel = (Button) dialogView.findViewById(R.id.cancel);
		cancel.setText(R.string.no_due_date);
	
		final DatePicker date_picker = (DatePicker) dialogView.findViewById(R.id.datePicker1);
		final TimePicker time_picker = (TimePicker) dialogView.findViewById(R.id.timePicker1);
	
		final DateSerializer dc = new DateSerializer();
		// With no due date yet, the picker starts at the date of a fresh DateSerializer. The due
		// fields stay at 0 until the user moves the picker, because the listener is what writes
		// them.
		if (dueYear == 0) {
			date_picker.init(dc.getYear(), dc.getMonth(), dc.getDay(), dueDateListener);
		} else {
			date_picker.init(dueYear, dueMonth, dueDay, dueDateListener);
		}
	
		// The time picker always starts at dueHours and dueMins, which are 0 and 0 after "no due
		// date" was chosen.
		time_picker.setCurrentHour(dueHours);
		time_picker.setCurrentMinute(dueMins);
		time_picker.setOnTimeChangedListener(dueTimeListener);
	
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the user pressed OK without touching the date picker, dueYear is still 0. The
				// dialog's starting date is then copied in, so OK always results in a due date.
				if (dueYear == 0) {
					dueYear = dc.getYear();
					dueMonth = dc.getMonth();
					dueDay = dc.getDay();
				}
				updateDueDate();
				alert.dismiss();
			}
		});
	
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All five parts are zeroed together so that the dueYear == 0 marker and the time
				// parts stay consistent.
				dueYear = 0;
				dueMonth = 0;
				dueDay = 0;
				dueHours = 0;
				dueMins = 0;
				updateDueDate();
				alert.dismiss();
			}
		});
	
		final TextView show_date = (TextView) dialogView.findViewById(R.id.show_date);
		final TextView show_time = (TextView) dialogView.findViewById(R.id.show_time);
	
		show_date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				time_picker.setVisibility(View.GONE);
				date_picker.setVisibility(View.VISIBLE);
				show_time.setBackgroundResource(R.color.background);
				show_date.setBackgroundResource(R.drawable.rounded_corners);
			}
		});
	
		show_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				date_picker.setVisibility(View.GONE);
				time_picker.setVisibility(View.VISIBLE);
				show_date.setBackgroundResource(R.color.background);
				show_time.setBackgroundResource(R.drawable.rounded_corners);
			}
		});
	
		// The dialog always opens on the date page, whichever page was showing last time.
		time_picker.setVisibility(View.GONE);
		date_picker.setVisibility(View.VISIBLE);
		show_time.setBackgroundResource(R.color.background);
		show_date.setBackgroundResource(R.drawable.rounded_corners);
		
		alert.show();
	}

	// Update the due date label.
	void updateDueDate() {
		// Builds the due label as the day, two spaces, the short month name, two spaces, the year,
		// then " at " and the time from Utils.buildTimeString. With dueYear 0 it shows the "no due
		// date" text and removes the tint.
		if (dueYear == 0) {
			dueDateView.setText(R.string.no_due_date);
			due_dateIcon.clearColorFilter();
		} else {
			String dueMonthStr = Utils.getMonthShortName(dueMonth, getBaseContext());
			String dateStr = dueDay + "  " + dueMonthStr + "  " + dueYear;
			dateStr += " at " + Utils.buildTimeString(dueHours, dueMins);
			dueDateView.setText(dateStr);
			due_dateIcon.setColorFilter(Utils.DUE_DATE_COLOR);
		}
	}

	// Show the reminder date dialog.

	void showReminderDialog() {
		// Reminder copy of showDueDateDialog: same layout, same zero-year handling, and the
		// reminder listeners and fields.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.date_time_layout, (ViewGroup) findViewById(R.id.linearLayout1));
		AlertDialog.Builder dialog = new AlertDialog.Builder(AddTemplate.this, R.style.Default_Popup);
		dialog.setView(dialogView);

		final Dialog alert = dialog.create();
		alert.setTitle(R.string.reminder);
		
		Button ok = (Button) dialogView.findViewById(R.id.ok);
		Button cancel = (Button) dialogView.findViewById(R.id.cancel);
		cancel.setText(R.string.no_reminder);
		
		final DatePicker date_picker = (DatePicker) dialogView.findViewById(R.id.datePicker1);
		final TimePicker time_picker = (TimePicker) dialogView.findViewById(R.id.timePicker1);
		
		final DateSerializer dc = new DateSerializer();
		if (reminderYear == 0) {
			date_picker.init(dc.getYear(), dc.getMonth(), dc.getDay(), reminderDateListener);
		} else {
			date_picker.init(reminderYear, reminderMonth, reminderDay, reminderDateListener);
		}
		
		time_picker.setCurrentHour(reminderHours);
		time_picker.setCurrentMinute(reminderMins);
		time_picker.setOnTimeChangedListener(reminderTimeListener);
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As with the due date, pressing OK on an untouched picker takes the dialog's
				// starting date, so a reminder is always set.
				if (reminderYear == 0) {
					reminderYear = dc.getYear();
					reminderMonth = dc.getMonth();
					reminderDay = dc.getDay();
				}
				updateReminderDate();
				alert.dismiss();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reminderYear = 0;
				reminderMonth = 0;
				reminderDay = 0;
				reminderHours = 0;
				reminderMins = 0;
				updateReminderDate();
				alert.dismiss();
			}
		});
		
		final TextView show_date = (TextView) dialogView.findViewById(R.id.show_date);
		final TextView show_time = (TextView) dialogView.findViewById(R.id.show_time);
		
		show_date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				time_picker.setVisibility(View.GONE);
				date_picker.setVisibility(View.VISIBLE);
				show_time.setBackgroundResource(R.color.background);
				show_date.setBackgroundResource(R.drawable.rounded_corners);
			}
		});
		
		show_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				date_picker.setVisibility(View.GONE);
				time_picker.setVisibility(View.VISIBLE);
				show_date.setBackgroundResource(R.color.background);
				show_time.setBackgroundResource(R.drawable.rounded_corners);
			}
		});
		
		time_picker.setVisibility(View.GONE);
		date_picker.setVisibility(View.VISIBLE);
		show_time.setBackgroundResource(R.color.background);
		show_date.setBackgroundResource(R.drawable.rounded_corners);
		
		alert.show();
	}

	// Update the reminder date label.
	void updateReminderDate() {
		
		// Same format as updateDueDate, tinted with the reminder colour instead.
		if (reminderYear == 0) {
			reminderView.setText(R.string.no_reminder);
			reminderIcon.clearColorFilter();
		} else {
			String dueMonthStr = Utils.getMonthShortName(reminderMonth, getBaseContext());
			String dateStr = reminderDay + "  " + dueMonthStr + "  " + reminderYear;
			dateStr += " at " + Utils.buildTimeString(reminderHours, reminderMins);
			reminderView.setText(dateStr);
			reminderIcon.setColorFilter(Utils.REMINDER_COLOR);
		}
	}
	
	// Show the location options dialog.

	void showLocationOptions() {
		// This method returns with nothing shown when Play services are missing (checkPlayServices
		// then shows its own snackbar) or when no latitude is stored.
		if(!checkPlayServices()) {
			return;
		}
		if(locationLat.trim().length() == 0) {
			return;
		}
		final CharSequence[] items = {getResources().getString(R.string.go_to_location_maps), getResources().getString(R.string.change_location),
				getResources().getString(R.string.no_location)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(AddTemplate.this, R.style.Default_Popup);
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(item == 0) {
					try {
						// Builds a geo URI from the stored strings, formatted with Locale.ENGLISH
						// so the output does not depend on the device locale.
						Uri gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH, "geo:%s,%s", locationLat, locationLong));
						Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
						mapIntent.setPackage("com.google.android.apps.maps");
						// The intent is pinned to the maps package first. When no activity
						// resolves it, a plain web URL with the same coordinates is opened
						// instead.
						if (mapIntent.resolveActivity(getPackageManager()) != null) {
						    startActivity(mapIntent);
						} else {
						// Intent you want to start if google app is not installed
							String map_googleapis_URL = "http://maps.google.com/maps?q=loc:" + locationLat + "," + locationLong;
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(map_googleapis_URL));
							startActivity(i);
						}
					} catch(Exception e) {
						// Any failure here, such as no app to handle the web intent, is shown in
						// an error snackbar with the exception message.
						Snackbar snackbar = Snackbar.make(statusView, e.getMessage(), Snackbar.LENGTH_LONG)
						        .setAction("Action", null);
						View snackBarView = snackbar.getView();
						snackBarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
						TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
						textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
						snackbar.show();
					}
				} else if(item == 1) {
					
				} else if(item == 2) {
					// Clears all three location fields so that the next save writes empty strings
					// and showLocationOptions stays closed afterwards.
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
	
	// Show the contacts list popup.
	final String[] CONTACT_PROJECTION = new String[] {
		    "_id",
		    "fname",
		    "lname",
		    "contact",
		    "emails",
		    "is_deleted"
	};
	/**
	 * Kept as a field rather than a local so the item click handler, editContact and deleteContact
	 * can all dismiss the open list.
	 */
	Dialog contactsDialog = null;
	/**
	 * Lists the app's live contacts, sorted by first name. A tap selects one, "add contact" offers
	 * a new entry or the system picker, and "no contact" resets contactId to 0.
	 */
	void showContactsList() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.dialog_list_layout, (ViewGroup) findViewById(R.id.list_layout));
		AlertDialog.Builder dialog = new AlertDialog.Builder(AddTemplate.this, R.style.Default_Popup);
		dialog.setView(dialogView);
		contactsDialog = dialog.create();
		ListView list = (ListView) dialogView.findViewById(R.id.list);
		String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
		Cursor cursor = getBaseContext().getContentResolver().query(ContactOM.CONTENT_URI, CONTACT_PROJECTION, selection, null, "fname ASC ");
		
		List<SlideMenuListItemOM> contactList = new ArrayList<SlideMenuListItemOM>();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			SlideMenuListItemOM item = new SlideMenuListItemOM();
			item.setName(cursor.getString(cursor
					.getColumnIndex("fname")));
			item.setContactNumber(cursor.getString(cursor
					.getColumnIndex("contact")));
			// Every item gets the same selected colour, which the click handler then applies to
			// the contact icon.
			item.setColor(Utils.CONTACT_SELECTED_COLOR);
			item.setItemType(Utils.ITEM_TYPE_CONTACT);
			item.setItemId(cursor.getLong(cursor
					.getColumnIndex("_id")));
			contactList.add(item);
		}
		
		try {
			cursor.close();
		} catch (Exception e) {
		}
		
		// The adapter receives this activity as its last argument; that is how editContact and
		// deleteContact, which are public, can be reached from the list rows.
		ContactsExpandableListAdapter adapter = new ContactsExpandableListAdapter(getBaseContext(), contactList, true, null, null, AddTemplate.this);
		list.setAdapter(adapter);
		
		list.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		list.setDivider(new ColorDrawable(getResources()
				.getColor(R.color.list_divider)));
		list.setDividerHeight(1);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v,
					int arg2, long arg3) {
				// The chosen contact comes from the row view's tag. Line breaks in the name are
				// flattened to spaces for the one-line label.
				SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
				contactView.setText(item.getName().replace("\n", " "));
				contactId = item.getItemId();
				contactIcon.setColorFilter(item.getColor());
				Log.i("Tag", "ContactId - " + contactId);
				contactsDialog.dismiss();
			}
		});
		
		Button yes_button = (Button) dialogView.findViewById(R.id.yes_button);
		Button no_button = (Button) dialogView.findViewById(R.id.no_button);
		yes_button.setText(R.string.add_contact);
		no_button.setText(R.string.no_contact);
		final Context mContext = this;
		yes_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The list closes before the add choices appear. Neither choice reopens it, so the
				// result shows only in the contact row.
				contactsDialog.dismiss();
				final CharSequence[] items = {getResources().getString(R.string.add_new), getResources().getString(R.string.select_from_contacts)};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.Default_Popup);
				
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if(item == 0) {
							addNewContact();
						} else if(item == 1) {
							// Asks for a phone-type contact; the result arrives in
							// onActivityResult under SELECT_CONTACT_REQUEST_CODE.
							Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
							contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
							startActivityForResult(contactPickerIntent, SELECT_CONTACT_REQUEST_CODE);
						}	
					}
				});
				builder.show();
			}
		});

		no_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				contactId = 0;
				contactView.setText(R.string.no_contact);
				contactIcon.clearColorFilter();
				contactsDialog.dismiss();
			}
		});
		contactsDialog.show();
	}
	
	/**
	 * Collects a name and phone number, inserts them as a new row in the app's contact table, and
	 * selects that row for this template.
	 */
	private void addNewContact() {
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.add_contact, (ViewGroup) findViewById(R.id.linearLayout1));
		AlertDialog.Builder dialog = new AlertDialog.Builder(AddTemplate.this, R.style.Default_Popup);
		dialog.setView(dialogView);
	
		final Dialog alert = dialog.create();
		alert.setTitle(R.string.add_contact);
		
		Button ok = (Button) dialogView.findViewById(R.id.ok);
		Button cancel = (Button) dialogView.findViewById(R.id.cancel);
		cancel.setText(R.string.no_contact);
	
		final EditText name = (EditText) dialogView.findViewById(R.id.name);
		final EditText phone_number = (EditText) dialogView.findViewById(R.id.phone_number);
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a completely empty name is rejected; the text is not trimmed, so a name of
				// spaces is accepted.
				if(name.getText().toString().length() == 0) {
					hideKeyBoard();
					Snackbar snackbar = Snackbar.make(statusView, R.string.no_name, Snackbar.LENGTH_LONG)
					        .setAction("Action", null);
					View snackBarView = snackbar.getView();
					snackBarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
					TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
					textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
					snackbar.show();
					return;
				}
				ContentValues values = new ContentValues();
				values.put("fname", name.getText().toString());
				values.put("contact", phone_number.getText().toString());
				Uri newContactUri = getContentResolver().insert(
												ContactOM.CONTENT_URI, values);
					try {
						// The new row id is read as the second path segment of the returned URI.
						// If that fails, the exception is dropped and the previous selection
						// stays, though the dialog still closes.
						contactId = Long.parseLong(newContactUri
						                           .getPathSegments().get(1).toString().trim());
						contactView.setText(name.getText().toString());
						contactIcon.setColorFilter(Utils.CONTACT_SELECTED_COLOR);
					} catch (Exception e) {
					}
				
				hideKeyBoard();
				alert.dismiss();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				alert.dismiss();
			}
		});
		
		alert.show();
	}
	
	/**
	 * Edits one contact row and then reopens the contact list so it shows the change. Its dismiss
	 * call is wrapped in a try, so it also works when contactsDialog is still null because the
	 * list was never opened.
	 */
	public void editContact(final String fname, String contact, final long cont_id) {
		try {
			contactsDialog.dismiss();
		} catch (Exception e) {
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.add_contact, (ViewGroup) findViewById(R.id.linearLayout1));
		AlertDialog.Builder dialog = new AlertDialog.Builder(AddTemplate.this, R.style.Default_Popup);
		dialog.setView(dialogView);
	
		final Dialog alert = dialog.create();
		alert.setTitle(R.string.add_contact);
		
		Button ok = (Button) dialogView.findViewById(R.id.ok);
		Button cancel = (Button) dialogView.findViewById(R.id.cancel);
		cancel.setText(R.string.no_contact);
	
		final EditText name = (EditText) dialogView.findViewById(R.id.name);
		final EditText phone_number = (EditText) dialogView.findViewById(R.id.phone_number);
		name.setText(fname);
		phone_number.setText(contact);
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(name.getText().toString().length() == 0) {
					hideKeyBoard();
					Snackbar snackbar = Snackbar.make(statusView, R.string.no_name, Snackbar.LENGTH_LONG)
					        .setAction("Action", null);
					View snackBarView = snackbar.getView();
					snackBarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
					TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
					textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
					snackbar.show();
					return;
				}
				ContentValues values = new ContentValues();
				values.put("fname", name.getText().toString());
				values.put("contact", phone_number.getText().toString());
				
				Uri uri = ContentUris.withAppendedId(ContactOM.CONTENT_URI, cont_id);
				
				getContentResolver().update(uri, values,
											null, null);
				Log.i("Tag", cont_id + " - " + contactId);
					// The form's contact label changes only when the edited contact is the one
					// this template has selected.
					if(cont_id == contactId) {
						contactView.setText(name.getText().toString());
					}
					hideKeyBoard();
					showContactsList();
					alert.dismiss();
					
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				showContactsList();
				alert.dismiss();
				
			}
		});
		
		alert.show();
	}
	
	/**
	 * Deletes the contact row and redraws the list. If the deleted contact was the selected one,
	 * the selection is reset to the 0 marker so the save does not point at a removed row.
	 */
	public void deleteContact(long cID) {
		try {
			contactsDialog.dismiss();
		} catch (Exception e) {
		}
		Uri uri = ContentUris.withAppendedId(ContactOM.CONTENT_URI, cID);
			
		getContentResolver().delete(uri, null, null);
			
		showContactsList();
			if(cID == contactId) {
				contactId = 0;
				contactView.setText(R.string.no_contact);
				contactIcon.clearColorFilter();
			}
	}

	// Show the starred options list popup.
	void showStarredOptions() {
		// Index 0 means starred and index 1 means not starred. The label shows the chosen text and
		// only the starred choice tints the icon.
		final CharSequence[] items = {getResources().getString(R.string.yes), getResources().getString(R.string.no)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(AddTemplate.this, R.style.Default_Popup);

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				starredView.setText(items[item]);
				if(item == 0) {
					starred = Utils.TASK_STARRED_YES;
					starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
				} else if(item == 1) {
					starred = Utils.TASK_STARRED_NO;
					starredIcon.clearColorFilter();
				}
			}
		});
		
		builder.show();
	}
	
	// Show the price dialog.

	void showPriceDialog() {
		// Edits amount and quantity together. OK stores the trimmed inputs and cancel clears both
		// to their "none" values; both buttons then hide the keyboard and redraw the price row.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.price_layout, (ViewGroup) findViewById(R.id.linearLayout1));
		AlertDialog.Builder dialog = new AlertDialog.Builder(AddTemplate.this, R.style.Default_Popup);
		dialog.setView(dialogView);
	
		final Dialog alert = dialog.create();
		alert.setTitle(R.string.price);
		
		Button ok = (Button) dialogView.findViewById(R.id.ok);
		Button cancel = (Button) dialogView.findViewById(R.id.cancel);
		cancel.setText(R.string.no_price);
	
		final EditText price = (EditText) dialogView.findViewById(R.id.amount);
		final EditText quantity_val = (EditText) dialogView.findViewById(R.id.quantity);
		// The amount box starts empty for the -1 marker. The quantity box always shows the current
		// quantity, which may be empty.
		if(amount > -1) price.setText(amount + "");
		quantity_val.setText(quantity + "");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				// A blank amount maps back to the -1 marker rather than to 0.
				if(price.getText().toString().trim().length() == 0) {
					amount = -1.0;
				} else {
					// An amount that is not a number (e.g. "." or "12,5") keeps the dialog open.
					try {
						amount = Double.parseDouble(price.getText().toString().trim());
					} catch (NumberFormatException e) {
						return;
					}
				}
				
				if(quantity_val.getText().toString().trim().length() == 0) {
					quantity = "";
				} else {
					quantity = quantity_val.getText().toString().trim();
				}
				hideKeyBoard();
				updatePriceView();
				alert.dismiss();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				amount = -1.0;
				quantity = "";
				hideKeyBoard();
				updatePriceView();
				alert.dismiss();
			}
		});
		
		alert.show();
	}
	
	/**
	 * Shows "no price" only when there is no amount and no quantity. Otherwise it joins the parts,
	 * so amount 12.5 with quantity "3" gives the amount label, ": 12.5, ", then the quantity label
	 * and ": 3".
	 */
	void updatePriceView() {
		if(!(amount > -1) && quantity.length() <= 0) {
			priceView.setText(R.string.no_price);
			priceIcon.clearColorFilter();
		} else {
			String str = "";
			if(amount > -1) {
				str = getString(R.string.amount) + ": " + amount;
			}
			if(quantity.length() > 0) {
				if(str.length() > 0) {
					str = str + ", ";
				}
				str = str + getString(R.string.quantity) + ": " + quantity;
			}
			priceView.setText(str);
			priceIcon.setColorFilter(Utils.PRICE_SELECTED_COLOR);
		}
	}
	
	
	/**
	 * Request code used by the system contact picker and matched in onActivityResult.
	 */
	int SELECT_CONTACT_REQUEST_CODE = 3006;
	/**
	 * No menu is inflated, so the toolbar shows only the home arrow.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Saves the form as a template. With a blank trimmed title it only shows an error snackbar and
	 * stays open; otherwise it writes every field and finishes.
	 */
	void saveTask() {
		String task_title = title.getText().toString().trim();
		if (task_title.length() == 0) {
			Snackbar snackbar = Snackbar.make(statusView, R.string.no_task_title, Snackbar.LENGTH_LONG)
			        .setAction("Action", null);
			View snackBarView = snackbar.getView();
			snackBarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
			TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
			textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
			snackbar.show();
			
		} else {

			DateSerializer dc = new DateSerializer();
			ContentValues values = new ContentValues();
			
			long reminderDate;
			// A zero year in either date group turns into a stored value of 0L. For example, after
			// "no reminder" reminder_date is saved as 0, which the loaders read back as no
			// reminder.
			if (reminderYear > 0) {
				DateSerializer rd = new DateSerializer(reminderYear, reminderMonth, reminderDay, reminderHours, reminderMins);
				reminderDate = rd.getSerializedDate();
			} else {
				reminderDate = 0L;
			}

			long taskDate;
			if (dueYear > 0) {
				DateSerializer rd = new DateSerializer(dueYear, dueMonth, dueDay, dueHours, dueMins);
				taskDate = rd.getSerializedDate();
			} else {
				taskDate = 0L;
			}

			values.put("title", task_title);
			values.put("description", description.getText().toString());
			values.put("icon", iconName);
			values.put("status", status);
			values.put("project_id", projectId);
			values.put("label_id", labelId);
			values.put("priority_id", priorityId);
			values.put("task_date", taskDate);
			values.put("reminder_date", reminderDate);
			values.put("loc_lat", locationLat);
			values.put("loc_long", locationLong);
			values.put("location_name", locationName);
			values.put("contact_id", contactId);
			values.put("is_starred", starred);
			values.put("amount", amount);
			values.put("quantity", quantity);
			values.put("quantity_units", quantityUnits);
			

			Log.i("Tag", values.toString());
			// created_date is set only on insert, so editing a template keeps its original
			// creation value.
			if (is_update) {
				Uri uri = ContentUris.withAppendedId(TemplateOM.CONTENT_URI, Id);
				getContentResolver().update(uri, values, null, null);
			} else {
				values.put("created_date", dc.getSerializedDate());
				getContentResolver().insert(TemplateOM.CONTENT_URI, values);
				
			}
			// The activity closes after either write. No result is returned to the caller.
			finish();
		}
	}
	
	/**
	 * Handles the system contact picker. It reads the picked phone number and display name, copies
	 * them into a new row of the app's contact table, and selects that row.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SELECT_CONTACT_REQUEST_CODE) {
		      if (resultCode == RESULT_OK) {
		        Uri contactUri = data.getData();
		        String[] NUM_PROJECTION = new String[]{
		                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
		        Cursor cur = getContentResolver().query(contactUri, NUM_PROJECTION, 
		        		null, null, null);

		        // The URI returned by the picker is expected to point at one phone row;
		        // moveToFirst positions the cursor on it before the columns are read.
		        cur.moveToFirst();
		        String phoneNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); 
		        String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		        cur.close();
		        ContentValues values = new ContentValues();
		        values.put("contact", phoneNumber);
		        values.put("fname", name);
		        Uri newContactUri = getContentResolver().insert(
		                ContactOM.CONTENT_URI, values);
		        try {
		            // As in addNewContact, the new id is the second path segment of the insert
		            // URI. Unlike there, the contact icon is not tinted here.
		            contactId = Long.parseLong(newContactUri
		                    .getPathSegments().get(1).toString().trim());
		            contactView.setText(name);
		        } catch (Exception e) {
		        }
		      }
	    }
	}
	
	/**
	 * Returns true only when Play services report SUCCESS. Otherwise it shows one of two error
	 * snackbars, depending on whether the error counts as user-resolvable, and returns false.
	 */
	private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
        	if(googleAPI.isUserResolvableError(result)) {
        		Snackbar snackbar = Snackbar.make(statusView, "Google Play Services Not Found", Snackbar.LENGTH_LONG)
    			        .setAction("Action", null);
    			View snackBarView = snackbar.getView();
    			snackBarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
    			TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
    			textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
    			snackbar.show();
        	} else {
            	Log.i("Tag", "This device is not supported.");
            	Snackbar snackbar = Snackbar.make(statusView, "This device is not supported for required Google Play Services", Snackbar.LENGTH_LONG)
    			        .setAction("Action", null);
    			View snackBarView = snackbar.getView();
    			snackBarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
    			TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
    			textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
    			snackbar.show();
            }
            return false;
		}
        return true;
    }
	
	@Override
	protected void onPause() {
		// The keyboard is hidden before the activity loses focus, while the focused view still
		// exists.
		hideKeyBoard();
		super.onPause();
	}
	
	/**
	 * Hides the soft keyboard using the token of the focused view's window.
	 */
	public void hideKeyBoard() {
		InputMethodManager inputManager = (InputMethodManager) getBaseContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

		View currentFocusedView = getCurrentFocus();
		
		// With nothing focused, a fresh View stands in so the call below still has a view to take
		// a token from.
		if (currentFocusedView == null)
			currentFocusedView = new View(getBaseContext());
		
		inputManager.hideSoftInputFromWindow(
		        currentFocusedView.getWindowToken(),
		        0);
	}

	void loadTemplate() {}
}
