/*
 * Activity for creating one task from a compact form: a title typed in or filled from the speech
 * recognizer, plus optional project, label, priority, due date and time, and a star toggle. Each
 * picker dialog writes its choice into a field of this activity and tints the matching icon.
 * saveEvent later reads all of those fields at once. A value of 0 in projectId, labelId,
 * priorityId or dueYear means "none". On a successful save, saveEvent inserts one row through the
 * task content provider and broadcasts a widget refresh, and then the activity finishes.
 */
package com.norvador.android.todo.add;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.norvador.android.todo.LabelsList;
import com.norvador.android.todo.Preferences;
import com.norvador.android.todo.PriorityList;
import com.norvador.android.todo.ProjectsList;
import com.norvador.android.todo.R;
import com.norvador.android.todo.Utils;
import com.norvador.android.todo.adapter.LabelExpandableListAdapter;
import com.norvador.android.todo.adapter.SlideMenuListItemOM;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.LabelOM;
import com.norvador.android.todo.db.PriorityOM;
import com.norvador.android.todo.db.ProjectOM;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.widgets.WidgetProvider;

import java.util.ArrayList;
import java.util.List;

public class QuickAddTask extends AppCompatActivity {

	/**
	 * Set to this activity in onCreate. It is used as the Context for toasts, preferences and the
	 * input method service.
	 */
	Context context;
	
	/**
	 * Ids of the chosen project, label and priority. 0 means no choice, and the dialogs' clear
	 * buttons reset them to 0. saveEvent stores them unchanged in project_id, label_id and
	 * priority_id.
	 */
	long projectId = 0, labelId = 0, priorityId = 0;
	
	EditText title;
	ImageView micIcon, projectIcon, labelIcon, priorityIcon, saveIcon, dueDateIcon, starredIcon;

	/**
	 * starred starts at 0. The star icon flips it between Utils.TASK_STARRED_YES and
	 * Utils.TASK_STARRED_NO, and saveEvent writes it to is_starred. dueHours and dueMins hold the
	 * due time on a 24-hour clock, as TimePicker reports it.
	 */
	int starred=0, dueHours=0, dueMins=0;

	/**
	 * dueYear == 0 is the marker for "no due date". updateDueDate and showDueDateDialog test for
	 * it, and saveEvent only builds a task_date when dueYear > 0. dueMonth holds whatever
	 * DatePicker reports or DateSerializer returns, with no conversion.
	 */
	int dueDay=0, dueMonth=0, dueYear=0;

	Resources resources;
	
	/**
	 * Writes the picked date into the fields on every change, before OK is pressed. The OK button
	 * only supplies a date when none was ever set, and then refreshes the icon.
	 */
	DatePicker.OnDateChangedListener dueDateListener = new DatePicker.OnDateChangedListener() {
		public void onDateChanged(DatePicker view, int year, int month,	int day) { 
			dueYear = year;
			dueMonth = month;
			dueDay = day;
		}
	};

	/**
	 * Like the date listener, this writes the time fields on every change of the time picker.
	 */
	TimePicker.OnTimeChangedListener dueTimeListener = new TimePicker.OnTimeChangedListener() {
		public void onTimeChanged(TimePicker view, int hour, int min) {
			dueHours = hour;
			dueMins = min;
		}
	};

	/**
	 * Wires every icon to its action and shows or hides the optional icons according to
	 * preferences. It then seeds the due fields and tints the due-date icon to match.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_quick_task);
		
		AppBarLayout appBarLayout = findViewById(R.id.appbar_layout);
		appBarLayout.setVisibility(View.VISIBLE);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Intent intent = getIntent();
		// If the launching intent carries no data URI, the task content URI is set as its data.
		if(intent.getData()==null) intent.setData(TaskOM.CONTENT_URI);
		
		context = this;

		resources = getResources();
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.quick_add_layout);

		layout.setVisibility(View.VISIBLE);

		View spacer = findViewById(R.id.spacer);
		spacer.setBackgroundColor(getResources().getColor(R.color.list_divider));

		
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
		// The existing params object is changed in place. This runs before the first layout pass,
		// so the new margin applies when the view is first laid out.
		params.topMargin = 4;

		title = (EditText) findViewById(R.id.task_title);

		micIcon = (ImageView) findViewById(R.id.mic_icon);
		projectIcon = (ImageView) findViewById(R.id.project_icon);
		labelIcon = (ImageView) findViewById(R.id.label_icon);
		priorityIcon = (ImageView) findViewById(R.id.priority_icon);
		dueDateIcon = (ImageView) findViewById(R.id.due_date);
		starredIcon = (ImageView) findViewById(R.id.starred_icon);
		saveIcon = (ImageView) layout.findViewById(R.id.save_icon);	

		// Tints the save icon with Utils.NO_DETAILS_COLOR.
		saveIcon.setColorFilter(Utils.NO_DETAILS_COLOR);

		micIcon.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Launches the platform speech recognizer. Its result comes back to
				// onActivityResult under SPEECH_TEXT_REQUEST_CODE.
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say Task Name");
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// Asks the recognizer for at most one result. onActivityResult reads only index 0.
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
				try {
					// startActivityForResult throws ActivityNotFoundException when no app handles
					// ACTION_RECOGNIZE_SPEECH, and the catch turns that into a toast.
					startActivityForResult(intent, SPEECH_TEXT_REQUEST_CODE);
				} catch (ActivityNotFoundException a) {
					Toast.makeText(context, "Not Supported", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		projectIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showProjectsList();
			}
		});
		
		labelIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showLabelsList();
			}
		});

		priorityIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showPrioritiesList();
			}
		});
		
		dueDateIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDueDateDialog();
			}
		});		

		starredIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggles the star state. The icon's tint always changes together with the field,
				// so the icon shows the value that saveEvent will store.
				if(starred==Utils.TASK_STARRED_YES){
					starred=Utils.TASK_STARRED_NO;
					starredIcon.clearColorFilter();
				}
				else{
					starred=Utils.TASK_STARRED_YES;
					starredIcon.setColorFilter(Utils.TASK_STARRED_COLOR);
				}
			}
		});
		
		saveIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Finishes only when saveEvent succeeds. With an empty title, saveEvent shows a
				// snackbar and the form stays open with everything entered so far.
				if(saveEvent()) finish();
			}
		});

		// Preference codes control which optional icons show: "3" label, "4" project, "5"
		// priority, "8" star. The mic, due date and save icons are always shown.
		ArrayList<String> taskFieldsArrList = Preferences.getTaskFieldsVal(context);

		// Logs the raw preference list to help check which codes decided the icon visibility.
		Log.i("Tag", ""+ taskFieldsArrList.toString());

		if(taskFieldsArrList.contains("3")) labelIcon.setVisibility(View.VISIBLE);
		else labelIcon.setVisibility(View.GONE);

		if(taskFieldsArrList.contains("4")) projectIcon.setVisibility(View.VISIBLE);
		else projectIcon.setVisibility(View.GONE);

		if(taskFieldsArrList.contains("5")) priorityIcon.setVisibility(View.VISIBLE);
		else priorityIcon.setVisibility(View.GONE);

		if(taskFieldsArrList.contains("8")) starredIcon.setVisibility(View.VISIBLE);
		else starredIcon.setVisibility(View.GONE);

		// Seeds the due fields from a fresh DateSerializer. A save made without ever opening the
		// date dialog therefore still stores a task_date whenever getYear() returned a nonzero
		// year.
		DateSerializer date = new DateSerializer();

		dueDay=date.getDay();
		dueMonth=date.getMonth();
		dueYear=date.getYear();

		dueHours=date.getHours();
		dueMins=date.getMinutes();

		// Brings the due-date icon's tint in line with the values just seeded.
		updateDueDate();
	}

	/**
	 * Shows a two-level picker of projects. Top-level projects sorted by name are the groups, and
	 * their direct children are the second level. Tapping either level stores that project's id
	 * and tints the project icon with its color.
	 */
	void showProjectsList() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_expandable_list_layout, (ViewGroup) findViewById(R.id.list_layout));
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Default_Popup);
		builder.setView(layout);
		final Dialog linkDialog = builder.create();

		ExpandableListView expandableListView = (ExpandableListView) layout.findViewById(R.id.expandable_list);

		// A top-level project has parent_project_id equal to 0, NULL or an empty string. Rows
		// whose is_deleted equals Utils.IS_DELETED are skipped, and a NULL is_deleted counts as
		// not deleted.
		String project_selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) "
				+ " AND ( parent_project_id = 0 OR parent_project_id IS NULL OR parent_project_id = '' )";


		Cursor mCursor = getBaseContext().getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, project_selection, null, "name ASC");
		List<SlideMenuListItemOM> projectList = new ArrayList<SlideMenuListItemOM>();

		SlideMenuListItemOM model;

		for(int i=0; i<mCursor.getCount(); i++){			
			mCursor.moveToPosition(i);
			model = new SlideMenuListItemOM();
			model.setName(mCursor.getString(mCursor.getColumnIndex("name")));
			model.setColor(mCursor.getInt(mCursor.getColumnIndex("color")));
			model.setItemType(Utils.ITEM_TYPE_PROJECT);
			model.setItemId(mCursor.getLong(mCursor.getColumnIndex("_id")));

			// Runs one extra query for each top-level row. Only direct children are loaded, so a
			// project nested two levels deep never appears. A project with no children gets no
			// child list.
			ArrayList<SlideMenuListItemOM> child = getChildProjects(mCursor.getLong(mCursor.getColumnIndex("_id")));
			if(child.size() > 0 ) model.setChildItems(child);
			projectList.add( model);
		}
		// The adapter is given the finished model list, not the cursor, so the cursor can be
		// closed before the adapter is built.
		try{mCursor.close();}catch(Exception e){}
		LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(getBaseContext(), projectList, expandableListView, R.drawable.project, R.drawable.project, R.layout.label_list_item, R.layout.label_list_item);

		expandableListView.setAdapter(adapter);

		expandableListView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		expandableListView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
		expandableListView.setDividerHeight(1);

		expandableListView.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				// The cast relies on the adapter tagging each row view with its
				// SlideMenuListItemOM. That tag supplies both the id and the color.
				SlideMenuListItemOM projectItem = (SlideMenuListItemOM) v.getTag();

				projectId = projectItem.getItemId();	
				projectIcon.setColorFilter(projectItem.getColor());					
				linkDialog.dismiss();
				return true;
			}
		});

		// Returning true marks the group click as handled. A tap on a top-level project therefore
		// selects it and closes the dialog instead of expanding or collapsing it.
		expandableListView.setOnGroupClickListener(new OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				SlideMenuListItemOM projectItem = (SlideMenuListItemOM) v.getTag();

				projectId = projectItem.getItemId();	
				projectIcon.setColorFilter(projectItem.getColor());					
				linkDialog.dismiss();
				return true;
			}
		}); 

		// Group taps are consumed, so the child rows only appear when this preference expands
		// every group in advance.
		if(Preferences.getIsShowSubTask(context)){
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				expandableListView.expandGroup(i);
			}
		}

		// The layout's yes_button is relabelled as the "no project" clear button, and no_button
		// becomes cancel.
		Button noButton = (Button) layout.findViewById(R.id.yes_button);
		Button cancelButton = (Button) layout.findViewById(R.id.no_button);
		noButton.setText(R.string.no_project);
		cancelButton.setText(R.string.cancel);

		noButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Clearing sets projectId back to 0, the "none" value that saveEvent stores, and
				// removes the icon's tint.
				projectId = 0;	
				projectIcon.clearColorFilter();					
				linkDialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancel only dismisses the dialog and leaves the previous selection and tint as
				// they were.
				linkDialog.dismiss();		
			}
		});

		linkDialog.show();
	}

	/**
	 * Returns the non-deleted projects whose parent_project_id equals parent, sorted by name. The
	 * id is appended to the SQL as a number, and the list is empty when there are no matches.
	 */
	ArrayList<SlideMenuListItemOM> getChildProjects(long parent){
		ArrayList<SlideMenuListItemOM> childProjects = new ArrayList<SlideMenuListItemOM>();

		String project_selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) "
				+ " AND parent_project_id = "+parent;

		Cursor mCursor = getBaseContext().getContentResolver().query(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, project_selection, null, "name ASC");
		SlideMenuListItemOM model;
		for(int i=0; i<mCursor.getCount(); i++){
			mCursor.moveToPosition(i);
			model = new SlideMenuListItemOM();
			model.setName(mCursor.getString(mCursor.getColumnIndex("name")));
			model.setColor(mCursor.getInt(mCursor.getColumnIndex("color")));
			model.setItemType(Utils.ITEM_TYPE_PROJECT);
			model.setItemId(mCursor.getLong(mCursor.getColumnIndex("_id")));
			childProjects.add( model);
		}
		try{mCursor.close();}catch(Exception e){}
		return childProjects;
	}

	/**
	 * Label picker built the same way as the project picker, over the label table and
	 * parent_label_id. Picking a label stores its id in labelId and tints the label icon with its
	 * color.
	 */
	void showLabelsList() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_expandable_list_layout, (ViewGroup) findViewById(R.id.list_layout));
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Default_Popup);
		builder.setView(layout);
		final Dialog linkDialog = builder.create();

		ExpandableListView expandableListView = (ExpandableListView) layout.findViewById(R.id.expandable_list);

		// A top-level label has parent_label_id equal to 0, NULL or an empty string, and deleted
		// rows are filtered out just as for projects.
		String label_selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) "
				+ " AND ( parent_label_id = 0 OR parent_label_id IS NULL OR parent_label_id = '' )";


		Cursor mCursor = getBaseContext().getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, label_selection, null, "name ASC");
		List<SlideMenuListItemOM> labelList = new ArrayList<SlideMenuListItemOM>();

		SlideMenuListItemOM model;

		for(int i=0; i<mCursor.getCount(); i++){			
			mCursor.moveToPosition(i);
			model = new SlideMenuListItemOM();
			model.setName(mCursor.getString(mCursor.getColumnIndex("name")));
			model.setColor(mCursor.getInt(mCursor.getColumnIndex("color")));
			model.setItemType(Utils.ITEM_TYPE_LABEL);
			model.setItemId(mCursor.getLong(mCursor.getColumnIndex("_id")));
			// One query per top-level label fetches its direct children. Deeper levels are not
			// loaded.
			ArrayList<SlideMenuListItemOM> child = getChildLabels(mCursor.getLong(mCursor.getColumnIndex("_id")));
			if(child.size() > 0 ) model.setChildItems(child);
			labelList.add( model);
		}
		try{mCursor.close();}catch(Exception e){}
		LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(getBaseContext(), labelList, expandableListView, R.drawable.label, R.drawable.label, R.layout.label_list_item, R.layout.label_list_item);

		expandableListView.setAdapter(adapter);

		expandableListView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		expandableListView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
		expandableListView.setDividerHeight(1);

		expandableListView.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				SlideMenuListItemOM label = (SlideMenuListItemOM) v.getTag();

				labelId = label.getItemId();	
				labelIcon.setColorFilter(label.getColor());					
				linkDialog.dismiss();
				return true;
			}
		});

		// Returning true here also consumes the group click, so a top-level label is picked
		// directly and does not toggle open.
		expandableListView.setOnGroupClickListener(new OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				SlideMenuListItemOM label = (SlideMenuListItemOM) v.getTag();

				labelId = label.getItemId();	
				labelIcon.setColorFilter(label.getColor());					
				linkDialog.dismiss();
				return true;
			}
		}); 

		if(Preferences.getIsShowSubTask(context)){
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				expandableListView.expandGroup(i);
			}
		}

		Button noButton = (Button) layout.findViewById(R.id.yes_button);
		Button cancelButton = (Button) layout.findViewById(R.id.no_button);
		noButton.setText(R.string.no_label);
		cancelButton.setText(R.string.cancel);

		noButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// 0 means no label, and saveEvent writes it as label_id.
				labelId = 0;	
				labelIcon.clearColorFilter();
				linkDialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				linkDialog.dismiss();
			}
		});

		linkDialog.show();
	}

	/**
	 * Returns the non-deleted direct children of the given label id, sorted by name, or an empty
	 * list when it has none.
	 */
	ArrayList<SlideMenuListItemOM> getChildLabels(long parent){
		ArrayList<SlideMenuListItemOM> childLabels = new ArrayList<SlideMenuListItemOM>();

		String label_selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) "
				+ " AND parent_label_id = "+parent;

		Cursor mCursor = getBaseContext().getContentResolver().query(LabelOM.CONTENT_URI, LabelsList.PROJECTION, label_selection, null, "name ASC");
		SlideMenuListItemOM model;
		for(int i=0; i<mCursor.getCount(); i++){			
			mCursor.moveToPosition(i);
			model = new SlideMenuListItemOM();
			model.setName(mCursor.getString(mCursor.getColumnIndex("name")));
			model.setColor(mCursor.getInt(mCursor.getColumnIndex("color")));
			model.setItemType(Utils.ITEM_TYPE_LABEL);
			model.setItemId(mCursor.getLong(mCursor.getColumnIndex("_id")));
			childLabels.add( model);
		}
		try{mCursor.close();}catch(Exception e){}
		return childLabels;
	}

	/**
	 * Priority picker. It reuses the expandable dialog, but every priority is a group row and none
	 * has children.
	 */
	void showPrioritiesList() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_expandable_list_layout, (ViewGroup) findViewById(R.id.list_layout));
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Default_Popup);
		builder.setView(layout);
		final Dialog linkDialog = builder.create();

		ExpandableListView expandableListView = (ExpandableListView) layout.findViewById(R.id.expandable_list);

		// No parent condition is applied, so every non-deleted priority is listed.
		String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";


		Cursor mCursor = getBaseContext().getContentResolver().query(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, selection, null, "name ASC");
		List<SlideMenuListItemOM> priorityList = new ArrayList<SlideMenuListItemOM>();

		SlideMenuListItemOM model;

		for(int i=0; i<mCursor.getCount(); i++){			
			mCursor.moveToPosition(i);
			model = new SlideMenuListItemOM();
			model.setName(mCursor.getString(mCursor.getColumnIndex("name")));
			model.setColor(mCursor.getInt(mCursor.getColumnIndex("color")));
			model.setItemType(Utils.ITEM_TYPE_PRIORITY);
			model.setItemId(mCursor.getLong(mCursor.getColumnIndex("_id")));
			priorityList.add( model);
		}
		try{mCursor.close();}catch(Exception e){}
		LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(getBaseContext(), priorityList, expandableListView, R.drawable.priority, R.drawable.priority, R.layout.label_list_item, R.layout.label_list_item);

		expandableListView.setAdapter(adapter);

		expandableListView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		expandableListView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
		expandableListView.setDividerHeight(1);

		expandableListView.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				SlideMenuListItemOM priority = (SlideMenuListItemOM) v.getTag();

				// The child listener is registered like the others, but only group rows can be
				// tapped because no child items are ever set.
				priorityId = priority.getItemId();	
				priorityIcon.setColorFilter(priority.getColor());					
				linkDialog.dismiss();
				return true;
			}
		});

		expandableListView.setOnGroupClickListener(new OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				SlideMenuListItemOM priority = (SlideMenuListItemOM) v.getTag();

				priorityId = priority.getItemId();	
				priorityIcon.setColorFilter(priority.getColor());					
				linkDialog.dismiss();
				return true;
			}
		}); 

		if(Preferences.getIsShowSubTask(context)){
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				expandableListView.expandGroup(i);
			}
		}

		Button clearButton = (Button) layout.findViewById(R.id.yes_button);
		Button cancelButton = (Button) layout.findViewById(R.id.no_button);
		clearButton.setText(R.string.no_priority);
		cancelButton.setText(R.string.cancel);

		clearButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 0 means no priority and is stored as priority_id by saveEvent.
				priorityId = 0;	
				priorityIcon.clearColorFilter();					
				linkDialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				linkDialog.dismiss();
			}
		});

		linkDialog.show();
	}

	/**
	 * Dialog that edits the due date and time. A date tab and a time tab switch between the two
	 * pickers, which write straight into the due fields through the listeners above. OK commits
	 * the choice by refreshing the icon, and the other button clears it.
	 */
	void showDueDateDialog(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.date_time_layout, (ViewGroup) findViewById(R.id.linearLayout1));
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Default_Popup);
		builder.setView(layout);
		final Dialog dateDialog = builder.create();
		dateDialog.setTitle(R.string.due_date);

		Button yesButton = (Button) layout.findViewById(R.id.ok);
		Button noButton = (Button) layout.findViewById(R.id.cancel);
		noButton.setText(R.string.no_due_date);

		final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datePicker1);
		final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timePicker1);

		final DateSerializer dateSerializer = new DateSerializer();

		// With no due date set, the picker shows DateSerializer's date, but the fields stay 0
		// until the user changes the date or presses OK.
		if(dueYear == 0){
			datePicker.init(dateSerializer.getYear(), dateSerializer.getMonth(), dateSerializer.getDay(), dueDateListener);
		}
		else{
			datePicker.init(dueYear, dueMonth, dueDay, dueDateListener);
		}	
		// The time picker always starts from dueHours and dueMins. After a clear both are 0, so it
		// opens at 00:00.
		timePicker.setCurrentHour(dueHours);
		timePicker.setCurrentMinute(dueMins);
		timePicker.setOnTimeChangedListener(dueTimeListener);

		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing OK without touching the date still sets one. For example, with dueYear
				// 0 and the time changed to 9:30, the listener stores 9 and 30, and this branch
				// fills in DateSerializer's year, month and day.
				if(dueYear == 0){											
					dueYear = dateSerializer.getYear();
					dueMonth = dateSerializer.getMonth();
					dueDay = dateSerializer.getDay();
				}
				updateDueDate();
				dateDialog.dismiss();
			}
		});	

		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// All five fields go back to 0. dueYear 0 is what makes updateDueDate clear the
				// tint and saveEvent store task_date 0.
				dueYear = 0;
				dueMonth = 0;
				dueDay = 0;
				dueHours = 0;
				dueMins = 0;

				updateDueDate();
				dateDialog.dismiss();
			}
		});	

		final TextView showDateTv = (TextView) layout.findViewById(R.id.show_date);
		final TextView showTimeTv = (TextView) layout.findViewById(R.id.show_time);


		showDateTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Date tab: hides the time picker and moves the highlight background from the time
				// label to the date label.
				timePicker.setVisibility(View.GONE);
				datePicker.setVisibility(View.VISIBLE);

				showTimeTv.setBackgroundResource(R.color.background);
				showDateTv.setBackgroundResource(R.drawable.rounded_corners);

			}
		});

		showTimeTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Time tab: the mirror image of the date tab, showing the time picker and
				// highlighting the time label.
				datePicker.setVisibility(View.GONE);
				timePicker.setVisibility(View.VISIBLE);

				showDateTv.setBackgroundResource(R.color.background);
				showTimeTv.setBackgroundResource(R.drawable.rounded_corners);
			}
		});

		// The dialog opens on the date picker
		timePicker.setVisibility(View.GONE);
		datePicker.setVisibility(View.VISIBLE);

		// Sets the same starting highlight that a tap on the date tab produces.
		showTimeTv.setBackgroundResource(R.color.background);
		showDateTv.setBackgroundResource(R.drawable.rounded_corners);

		dateDialog.show();
	}

	/**
	 * Tints the due-date icon with Utils.DUE_DATE_COLOR whenever a due year is set, and removes
	 * the tint otherwise.
	 */
	void updateDueDate(){
		if(dueYear == 0) dueDateIcon.clearColorFilter();
		else{
			dueDateIcon.setColorFilter(Utils.DUE_DATE_COLOR);
		}
	}

	/**
	 * Request code that ties the speech result in onActivityResult back to the launch from the mic
	 * icon.
	 */
	int SPEECH_TEXT_REQUEST_CODE = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for the speech request is handled. A cancelled recognizer leaves the
		// title untouched.
		if ((resultCode == RESULT_OK) && (requestCode == SPEECH_TEXT_REQUEST_CODE)) {
			ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String inputText = thingsYouSaid.get(0);
			// Replaces any text already typed in the title with the recognised phrase.
			title.setText(inputText);
		}
	}

	/**
	 * Returns false and shows an error snackbar when the trimmed title is empty. For example, "
	 * " trims to "" and is rejected. Otherwise it inserts one task row built from the form fields
	 * and fixed defaults, refreshes the widgets, and returns true.
	 */
	private boolean saveEvent() {

		String taskTitle = title.getText().toString().trim();

		
		if(taskTitle.length()==0){
			// The starred icon only serves as the anchor from which Snackbar finds a parent
			// layout.
			Snackbar snackbar = Snackbar.make(starredIcon, R.string.no_task_title, Snackbar.LENGTH_LONG)
	        .setAction("Action", null);
			View snackBarView = snackbar.getView();
	        snackBarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
	        TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
	        textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
	        snackbar.show();     
			
			return false;
		}

		DateSerializer addDate = new DateSerializer();

		ContentValues values = new ContentValues();

		long date = 0;

		// A task with no due date gets task_date 0. Otherwise the five due fields go into a
		// DateSerializer and its serialized value is stored.
		if(dueYear>0){
			DateSerializer taskDate = new DateSerializer(dueYear, dueMonth, dueDay, dueHours, dueMins);
			date = taskDate.getSerializedDate();
		}


		// Columns the quick form doesn't collect get fixed defaults: empty strings, 0 for parent,
		// reminder and contact, -1 for amount, and the not-started status.
		values.put("title", taskTitle);
		values.put("description", "");
		values.put("icon", "icon_no_icon");
		values.put("status", Utils.TASK_STATE_NOT_STARTED);

		values.put("project_id", projectId);		
		values.put("label_id", labelId);
		values.put("priority_id", priorityId);

		values.put("task_date", date);
		values.put("parent_task_id", 0);
		values.put("reminder_date", 0);

		values.put("loc_lat", "");
		values.put("loc_long", "");
		values.put("location_name", "");

		values.put("contact_id", 0);
		values.put("is_starred", starred);	

		values.put("amount", -1);
		values.put("quantity", "");
		values.put("quantity_units", "");
		
		// created_date comes from a DateSerializer made at save time, separate from the due date.
		values.put("created_date", addDate.getSerializedDate());

		// saveEvent returns true once insert returns, and the returned Uri isn't examined.
		getContentResolver().insert(TaskOM.CONTENT_URI,	values);
		updateWidget();
		return true;
	}
	
	/**
	 * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to WidgetProvider that carries the ids
	 * of all its placed widgets, so each of them redraws.
	 */
	void updateWidget() {
		Intent intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
		int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		sendBroadcast(intent);
	}

	/**
	 * Runs on every pause, including after a save's finish() and when the speech recognizer opens
	 * on top. The two Utils calls therefore run each time, whether or not a task was saved.
	 */
	@Override
	protected void onPause() {
		hideKeyBoard();
		super.onPause();
		Utils.addNewRecursiveTasks(getBaseContext());
		Utils.setAlarm(getBaseContext());

	}

	/**
	 * Hides the soft keyboard for the focused view's window. When nothing has focus, a new
	 * unattached View is used so there is still a view to pass its window token from.
	 */
	public void hideKeyBoard(){
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
		View v = this.getCurrentFocus();
		if (v == null) v = new View(context); 
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0); 
	}

}
