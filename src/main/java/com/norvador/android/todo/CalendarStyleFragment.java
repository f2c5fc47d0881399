/*
 * Shows a month grid of dates under a row of weekday names, and below it the tasks due on the
 * selected day. The selection lives in the date, month and year fields. Each way of moving it
 * (cell tap or long press, previous/next buttons, the date-set listener, onResume) writes those
 * fields and then calls setGridCellAdapterToDate. That method rebuilds the grid and header and
 * then calls updateList, which queries the task content provider. Tapping a task opens an options
 * dialog whose complete, edit and delete actions write through the content resolver, reload the
 * list and ask a CalendarStyle host to refresh its widget.
 */
package com.norvador.android.todo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvador.android.todo.adapter.CalendarDateAdapter;
import com.norvador.android.todo.adapter.CalendarDaysAdapter;
import com.norvador.android.todo.adapter.TaskExpandableListAdapter;
import com.norvador.android.todo.adapter.TaskListItemOM;
import com.norvador.android.todo.add.AddTask;
import com.norvador.android.todo.calendartheme.Theme;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.TaskOM;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalendarStyleFragment extends Fragment implements View.OnClickListener {

	private static final String tag = "MainActivity";

	private TextView monthName;
	private Button prevMonth;
	private GridView calendarView;
	private Button nextMonth;

	private GridView weekDaysView;

	/**
	 * Created in init and moved to the selected day on every setGridCellAdapterToDate call, so
	 * init must run before that method.
	 */
	private Calendar calendar;
	
	private CalendarDateAdapter adapter;

	/**
	 * Assigned from getActivity() in onActivityCreated; null before that, and every adapter, query
	 * and preference read below depends on it.
	 */
	Context context;
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		setHasOptionsMenu(true);
	     return inflater.inflate(R.layout.calendar_view, container, false);
	 }
	 
	 @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 // Context is set before init because init builds adapters and reads preferences with it.
		 context = getActivity();
		init();
	}

	View layoutView;

	ExpandableListView listView;

	Resources resources;

	void init() {
		
		// getView() is non-null here because onCreateView returned the inflated layout before
		// onActivityCreated runs.
		layoutView = getView();
		resources = getResources();
		
		calendar = Calendar.getInstance(Locale.getDefault());

	
		// The fields start at -1, so only the first init takes the selection from today. A later
		// init on the same instance keeps the day the user had chosen.
		if (month == -1) {
			month = calendar.get(Calendar.MONTH);
			year = calendar.get(Calendar.YEAR);
			date = calendar.get(Calendar.DATE);
		}

		prevMonth = (Button) layoutView.findViewById(R.id.prevMonth);
		prevMonth.setOnClickListener(this);

		monthName = (TextView) layoutView.findViewById(R.id.currentMonth);

		nextMonth = (Button) layoutView.findViewById(R.id.nextMonth);
		nextMonth.setOnClickListener(this);
		
		
		calendarView = (GridView) layoutView.findViewById(R.id.calendar);
		
		weekDaysView = (GridView) layoutView.findViewById(R.id.calendar_day_names);
		weekDaysView.setAdapter(new CalendarDaysAdapter(context, R.id.day));

		listView = (ExpandableListView) layoutView.findViewById(R.id.expandable_list);

		// This has to follow the findViewById calls above, because it uses calendarView, monthName
		// and, through updateList, listView.
		setGridCellAdapterToDate();
	
		
		calendarView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view,
					int position, long arg3) {

				// A cell with no tag is ignored, and returning true consumes the long press.
				if (view.getTag() == null)
					return true;

				// tag is "date-month-year"; open a new task for that day
				String date_month_year = view.getTag().toString();
				if(!date_month_year.isEmpty()){
				// The tag splits into day, month and year in that order; for example "5-2-2024"
				// gives date 5, month 2, year 2024, and the month is later passed to
				// GregorianCalendar as a zero-based index.
				String date_month_year_array[] = date_month_year.split("-");
				date = Integer.parseInt(date_month_year_array[0]);
				month = Integer.parseInt(date_month_year_array[1]);
				year = Integer.parseInt(date_month_year_array[2]);

				// Hour 0 and minute 0 give the start of the chosen day; AddTask receives this
				// serialized value as a String extra named "date".
				DateSerializer dateSerializer = new DateSerializer(year, month, date, 0, 0);

				Intent intent = new Intent(context, AddTask.class);
				intent.putExtra("date",dateSerializer.getSerializedDate() + "");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				
				// The long-pressed day also becomes the selected day, so the grid and task list
				// are rebuilt for it.
				setGridCellAdapterToDate();
				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		
		calendarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {

				if (view.getTag() == null)
					return;

				String date_month_year = view.getTag().toString();
				if(!date_month_year.isEmpty()){
				String[] date_month_year_array = date_month_year.split("-");
				date = Integer.parseInt(date_month_year_array[0]);
				month = Integer.parseInt(date_month_year_array[1]);
				year = Integer.parseInt(date_month_year_array[2]);
				
				setGridCellAdapterToDate();
				}
			}

		});
		
		Theme theme = Preferences.getCalendarTheme(context);
		
		RelativeLayout calendar_hook = (RelativeLayout) layoutView.findViewById(R.id.calendar_hook);
		FrameLayout calendar_header = (FrameLayout) layoutView.findViewById(R.id.calendar_header);
		GridView calendar_day_names = (GridView) layoutView.findViewById(R.id.calendar_day_names);
		GridView grid = (GridView) layoutView.findViewById(R.id.calendar);
		
		// Without a hook the hook view is hidden, its height is set to 13dp in pixels (26 px at
		// density 2.0), and the header's top margin is zeroed so the header starts at the top.
		if(!theme.hasHook()){
			calendar_hook.setVisibility(View.GONE);
			calendar_hook.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13,
					context.getResources().getDisplayMetrics());
			RelativeLayout.LayoutParams calendar_header_params = (RelativeLayout.LayoutParams) calendar_header.getLayoutParams();
			calendar_header_params.topMargin = 0;
			calendar_header.setLayoutParams(calendar_header_params);
		}else{
			calendar_hook.setVisibility(View.VISIBLE);
			calendar_hook.bringToFront();	
		}
		
		

		
		calendar_day_names.setBackgroundResource(theme.getDayHeader());
		calendar_header.setBackgroundResource(theme.getHeaderBackground());
		
		if(theme.hasDateGridBackground())
			grid.setBackgroundResource(theme.getDateGridBackground());
		
		if(theme.hasDateGridBackgroundColor())
			grid.setBackgroundColor(theme.getDateGridBackgroundColor());
		
		
		// Without a grid drawable the grid always ends up with this color set last, whatever
		// hasDateGridBackgroundColor() returned.
		if(!theme.hasDateGridBackground())
			grid.setBackgroundColor(theme.getDateGridBackgroundColor());
		prevMonth.setBackgroundResource(theme.getPreviousMonthIcon());
		nextMonth.setBackgroundResource(theme.getNextMonthIcon());
		monthName.setTextColor(theme.getHeaderColor());
		
		// A null typeface keeps the month name's default font.
		if(theme.getMonthNameFontStyle(context) != null)
			monthName.setTypeface(theme.getMonthNameFontStyle(context));
		
		int width=getActivity().getWindowManager().getDefaultDisplay().getWidth();
		// Integer division gives each of the seven columns the same width; on a 1080 px display
		// that is 154 px, with 2 px left over.
		int cell_width = width / 7;
		
		calendar_day_names.setColumnWidth(cell_width);
	    grid.setColumnWidth(cell_width);
	    
	}

	/**
	 * Rebuilds the task list for the selected day and rebinds its adapter and click listeners on
	 * every call.
	 */
	void updateList(){

		String[] cols = {
				"title"
		};
		
		// Two serialized bounds, 00:00 and 23:59 of the selected day, make an inclusive range for
		// task_date.
		DateSerializer start_date_serializer = new DateSerializer(year, month, date, 0, 0);
		DateSerializer end_date_serializer = new DateSerializer(year, month, date, 23, 59);
		
		// The IS NULL test is needed because in SQL a NULL compared with != is not true, so rows
		// that never had is_mark_deleted set would otherwise be left out.
		String selection = " ( "+ "is_mark_deleted" +" IS NULL "
				+ " OR " + "is_mark_deleted" + " != " + Utils.IS_DELETED + " ) "
				+ " AND "+ "task_date" +" >= "+ start_date_serializer.getSerializedDate()+" AND "+ "task_date" +" <= "+ end_date_serializer.getSerializedDate();
		
		boolean isHideCompleted = Preferences.getIsHideCompleted(context); 
		// When the preference is on, completed tasks are removed from the day's list.
		if(isHideCompleted)
			selection += " AND status != " + Utils.TASK_STATE_COMPLETED;

		// Columns come from TasksListView.PROJECTION and the sort order from preferences, so the
		// loop below relies on that projection containing every column it reads.
		final Cursor cursor = context.getContentResolver().query(TaskOM.CONTENT_URI, TasksListView.PROJECTION,
				selection, null, Preferences.getSortBy(context));
		
		TextView noEventView = (TextView) layoutView.findViewById(R.id.no_event);
	

		
		List<TaskListItemOM> list = new ArrayList<TaskListItemOM>();
		// Each row is copied into a TaskListItemOM before the cursor is closed, so the adapter
		// never holds the cursor.
		for (int i = 0; i < cursor.getCount(); i++) {

			cursor.moveToPosition(i);
			
			 TaskListItemOM item = new TaskListItemOM();
			 item.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
			 item.setAmountPerUnit(cursor.getDouble(cursor.getColumnIndex("amount")));
			 item.setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
			 item.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			 item.setDueDate(cursor.getLong(cursor.getColumnIndex("task_date")));
			 item.setLabelId(cursor.getLong(cursor.getColumnIndex("label_id")));
			 item.setLocationLat(cursor.getString(cursor.getColumnIndex("loc_lat")));
			 item.setLocationLong(cursor.getString(cursor.getColumnIndex("loc_long")));
			 item.setLocationName(cursor.getString(cursor.getColumnIndex("location_name")));
			 item.setParentId(cursor.getLong(cursor.getColumnIndex("parent_task_id")));
			 item.setPriorityId(cursor.getLong(cursor.getColumnIndex("priority_id")));
			 item.setProjectId(cursor.getLong(cursor.getColumnIndex("project_id")));
			 item.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
			 item.setQuantityUnits(cursor.getString(cursor.getColumnIndex("quantity_units")));
			 item.setReminder(cursor.getLong(cursor.getColumnIndex("reminder_date")));
			 item.setStarred(cursor.getInt(cursor.getColumnIndex("is_starred")));
			 item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
			 item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			 item.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
				
			 list.add(item);
			
		}
		
		// Any exception from close is swallowed.
		try {
	         cursor.close();
	      }
	    catch(Exception e) {}
		
		TaskExpandableListAdapter adapter = new TaskExpandableListAdapter(context, list);
		// setting list adapter
		listView.setAdapter(adapter);

		listView.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));

		ColorDrawable dividerColor = new ColorDrawable(getResources().getColor(
				R.color.list_divider));
		listView.setDivider(dividerColor);
		listView.setDividerHeight(1);
		
		// Returning true from both listeners consumes the click, so a group row opens the options
		// dialog instead of expanding or collapsing.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView arg0, View view,
					int arg2, int arg3, long arg4) { 
				TaskListItemOM taskListItemOM = (TaskListItemOM) view.getTag();
				showOptions(taskListItemOM);
				return true;
			}
		});
		
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView arg0, View view,
					int arg2, long arg3) {
				TaskListItemOM taskListItemOM = (TaskListItemOM) view.getTag();
				showOptions(taskListItemOM);
				return true;
			}

		
		});
		
	}

	/**
	 * Receives a DatePicker result; its month is zero-based like Calendar's, so it can be stored
	 * directly before redrawing.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker arg0, int year, int month, int date) {
			
			CalendarStyleFragment.this.year = year;
			CalendarStyleFragment.this.month = month;
			CalendarStyleFragment.this.date = date;

			setGridCellAdapterToDate();

		
		}
	};

	/**
	 * -1 marks a selection not yet taken from today's date in init.
	 */
	private int month = -1, year = -1, date = -1;

	private void setGridCellAdapterToDate() {
		// Clamps the day to the length of the target month, for example 31 carried into February
		// 2023 becomes 28, so calendar.set below does not roll over into March.
		date = Math.min(date, new java.util.GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH));
		adapter = new CalendarDateAdapter(context, R.id.day,
				month, year, date);
		calendar.set(year, month, date);
		
		adapter.notifyDataSetChanged();
		
		calendarView.setAdapter(adapter);
	
		monthName.setText(Utils.getMonthAsString(month) + " " + year);
		
		// Every grid change is followed by a list reload for the same day.
		updateList();
	}

	@Override
	public void onClick(View v) {

		// Previous and next change only month and year, wrapping at 0 and 11, for example January
		// 2024 back to December 2023.
		if (v == prevMonth) {

			if (month <= 0) {
				month = 11;
				year--;
			} else {
				month--;
			}

			// The day is kept and then clamped by setGridCellAdapterToDate; 31 March 2023 going
			// back gives 28 February 2023.
			setGridCellAdapterToDate();
		}
		if (v == nextMonth) {
			if (month >= 11) {
				month = 0;
				year++;
			} else {
				month++;
			}

			setGridCellAdapterToDate();
		}
	}

	
	/**
	 * Builds a dialog whose items depend on the task's status: completed tasks get edit and
	 * delete, others also get mark completed first.
	 */
	void showOptions(final TaskListItemOM slideMenuListItemOM){
		CharSequence[] items;
		
		//if the item is completed show edit / delete only
		
		if(slideMenuListItemOM.getStatus() == Utils.TASK_STATE_COMPLETED){
			
			items  = new CharSequence[]{getResources().getString(R.string.menu_edit),
					getResources().getString(R.string.menu_delete)};
		}
		
		else{
			
			items = new CharSequence[]{getResources().getString(R.string.mark_completed),
					getResources().getString(R.string.menu_edit),
					getResources().getString(R.string.menu_delete)};
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);
		builder.setTitle(slideMenuListItemOM.getTitle());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int item) {
		// The status is checked again so that the index maps to the same item array built above:
		// completed 0 edit, 1 delete; otherwise 0 complete, 1 edit, 2 delete.
		if(slideMenuListItemOM.getStatus() == Utils.TASK_STATE_COMPLETED){
					
					if(item == 0){
						//edit task
						Intent intent =  new Intent(context, AddTask.class);
						// The id goes to AddTask as a String extra named "_id".
						intent.putExtra("_id", slideMenuListItemOM.getItemId() + "");
						startActivity(intent);
						}

					else if(item == 1){
						//delete task
						deleteTask(slideMenuListItemOM.getItemId());
						
					}
				}else {
					
					if(item == 0){
						//mark as complete
						markTaskAsCompleted(slideMenuListItemOM.getItemId());
					
					}else if(item == 1){
						//edit task
						Intent intent =  new Intent(context, AddTask.class);
						intent.putExtra("_id", slideMenuListItemOM.getItemId() + "");
						startActivity(intent);
						}

					else if(item == 2){
						//delete task
						deleteTask(slideMenuListItemOM.getItemId());
				}
				}	
			}
		});
		builder.show();
	}
	
	/**
	 * Marks the task and its direct children completed in two updates; children of those children
	 * are not changed. The list and widget are then refreshed.
	 */
	private void markTaskAsCompleted(long itemId) {

		ContentValues cv = new ContentValues();
		cv.put("status", Utils.TASK_STATE_COMPLETED);

		Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, itemId);
		context.getContentResolver().update(uri, cv, null, null);

		// update all the child
		ContentValues childValues = new ContentValues();
		childValues.put("status", Utils.TASK_STATE_COMPLETED);
		// Matches every row whose parent is this task, including mark-deleted ones.
		String selection = "parent_task_id" + " = " + itemId;
		context.getContentResolver().update(TaskOM.CONTENT_URI, childValues, selection, null);
		
		updateList();
		updateWidget();
	}

	/**
	 * The task is deleted at once only when no not-deleted row names it as parent. Otherwise the
	 * user chooses in showChildDeletePrompt.
	 */
	void deleteTask(long deleteItemId){
		//check if this has child
		
		String selection = "parent_task_id" +" = "+ deleteItemId + " AND ( is_mark_deleted IS NULL OR is_mark_deleted != " + Utils.IS_DELETED + " )";
		
		String[] columns = {
				"_id",
				"title",
				"_id"
		};
		
		Cursor cursor = context.getContentResolver().query(TaskOM.CONTENT_URI, columns, selection, null, null);
	
		int count = cursor.getCount();
		
		ArrayList<Long> list = new ArrayList<Long>();
		
		for(int i=0;i<count;i++){
			cursor.moveToPosition(i);
			list.add(cursor.getLong(cursor.getColumnIndex("_id")));
		}
		try {
	         cursor.close();
	      }
	    catch(Exception e) {}
		// When children exist, deleteTask returns before anything is removed; the deletion happens
		// later, if at all, in the dialog's click handler.
		if(count > 0){
			showChildDeletePrompt(deleteItemId, list);
		}else{
		Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, deleteItemId);
		context.getContentResolver().delete(uri, null, null);
		updateList();
		updateWidget();
	}
		
	}
	
	/**
	 * childIdList holds only the direct children found when deleteTask ran. Children of those
	 * children are neither deleted nor reparented.
	 */
	void showChildDeletePrompt(final long Id,final ArrayList<Long> childIdList ){
		
		// The order of these items fixes the meaning of which in the handler: 0 keeps the
		// children, 1 deletes them.
		final CharSequence[] items = {
				getResources().getString(R.string.delete_only_parent),
				getResources().getString(R.string.delete_child_also)
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				if(which == 0){
					//delete parent only and update the parent of child
					ContentValues values = new ContentValues();
					// Every row that names this task as parent, including mark-deleted ones since
					// the selection has no is_mark_deleted filter, gets parent_task_id "0" before
					// the parent is deleted.
					String parentId = "0";
					values.put("parent_task_id", parentId);
					String selection = "parent_task_id" + " = " + Id;
					context.getContentResolver().update(TaskOM.CONTENT_URI, values, selection, null);
					
					Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
					context.getContentResolver().delete(uri, null, null);
					updateList();
				}else if(which == 1){
					//delete item with child
					for(int i=0;i<childIdList.size();i++){
						Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, childIdList.get(i));
						context.getContentResolver().delete(uri, null, null);
					}
					
					Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
					context.getContentResolver().delete(uri, null, null);
					updateList();
				}
				
				// Runs after either choice; dismissing the dialog without choosing never reaches
				// this handler, so nothing is deleted.
				updateWidget();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs after onActivityCreated, so the views are bound. The first start redraws twice
		// (init and here), and returning from AddTask reloads the list with any changes.
		setGridCellAdapterToDate();
	}
	
	void updateWidget(){
		
		// A fragment that is not attached has no activity, and only a CalendarStyle host is asked
		// to refresh its widget.
		if(getActivity() == null)
			return;
		
		if(getActivity() instanceof CalendarStyle){
			((CalendarStyle)getActivity()).updateWidget();
		}
	}
}
