/*
 * Shows the tasks for one calendar month in an expandable list, with previous and next buttons to
 * step between months and a themed header above them. The month and year fields are shared state:
 * onClick and dateSetListener change them, and updateList reads them to query the content provider
 * and rebuild the adapter and its click listeners. Tapping any row opens a dialog to complete,
 * edit or delete that task. Completion and deletion write through the content resolver, then
 * rebuild the list and ask a ListStyle host to refresh its widget.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvador.android.todo.adapter.CalendarDateAdapter;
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

public class ListStyleFragment extends Fragment implements View.OnClickListener {
	private static final String tag = "ListActivity";
	private Calendar calendar;
	private CalendarDateAdapter adapter;
	private Button prevMonth;
	private Button nextMonth;
	private TextView monthName;
	ExpandableListView listView;
	/**
	 * The value -1 means not yet set. init fills month, year and date from today only while month
	 * is still -1, so running init again keeps the month the user moved to. month is zero-based
	 * like Calendar.MONTH, so 0 is January and 11 is December.
	 */
	private int month = -1;
	private int year = -1;
	private int date = -1;
	Context context;
	Resources resources;
	View layoutView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
		// Registers the fragment for options-menu callbacks from its host activity.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.list_style, container, false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// context must be set before init, because every later query, dialog and intent in this
		// class goes through it.
		context = getActivity();
		init();
	}

	/**
	 * Needs the inflated view from getView, so it can only run after onCreateView has returned.
	 */
	void init() {
		layoutView = getView();
		resources = getResources();
		calendar = Calendar.getInstance(Locale.getDefault());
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
		listView = (ExpandableListView) layoutView.findViewById(R.id.expandable_list);
		// The list is filled before the theme is applied. The theme only touches the header views,
		// hook and buttons, so the order between the two does not matter.
		updateList();
		setCalendarTheme();
	}

	private void setCalendarTheme() {
		Theme theme = Preferences.getCalendarTheme(context);
		RelativeLayout calendarHook = (RelativeLayout) layoutView.findViewById(R.id.calendar_hook);
		FrameLayout calendarHeader = (FrameLayout) layoutView.findViewById(R.id.calendar_header);
		// Without a hook the hook view is hidden and its height is set to 13dp converted to
		// pixels. The header's top margin is zeroed so the header moves up into the space the hook
		// would use.
		if (!theme.hasHook()) {
			calendarHook.setVisibility(View.GONE);
			calendarHook.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13,
					context.getResources().getDisplayMetrics());
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) calendarHeader.getLayoutParams();
			layoutParams.topMargin = 0;
			calendarHeader.setLayoutParams(layoutParams);
		} else {
			calendarHook.setVisibility(View.VISIBLE);
			calendarHook.bringToFront();
		}
		calendarHeader.setBackgroundResource(theme.getHeaderBackground());
		prevMonth.setBackgroundResource(theme.getPreviousMonthIcon());
		nextMonth.setBackgroundResource(theme.getNextMonthIcon());
		// Set text color and typeface
		monthName.setTextColor(theme.getHeaderColor());
		// A null font style keeps the TextView's current typeface.
		if (theme.getMonthNameFontStyle(context) != null) {
			monthName.setTypeface(theme.getMonthNameFontStyle(context));
		}
	}

	/**
	 * Takes the picked year and zero-based month and reloads the list. dayOfMonth is ignored, so
	 * the whole month is always shown.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int yearSelected,
								  int monthOfYear, int dayOfMonth) {
			year = yearSelected;
			month = monthOfYear;
			updateList();
		}
	};

	void updateList() {
		// Rebuilds the header text, the query and the adapter from the current month and year
		// fields.
		monthName.setText(Utils.getMonthAsString(month) + " " + year);
		String[] PROJECTION = {"title"};
		Calendar monthCalendar = Calendar.getInstance();
		// Sets day 1 of the chosen month so getActualMaximum returns that month's length, for
		// example 30 for April or 29 for February in a leap year.
		monthCalendar.set(year, month, 1);
		// Get the number of days in that month
		int daysInMonth = monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The range runs from day 1 at 00:00 to the last day at 23:59. Both ends are serialized by
		// DateSerializer and compared against task_date, with both bounds inclusive.
		DateSerializer startDate = new DateSerializer(year, month, 1, 0, 0);
		DateSerializer endDate = new DateSerializer(year, month, daysInMonth, 23, 59);
		// The IS NULL test is needed because in SQL a comparison with NULL is never true. Without
		// it, rows whose is_mark_deleted was never set would be dropped along with the deleted
		// ones.
		String where = " ( is_mark_deleted IS NULL  OR is_mark_deleted != " + Utils.IS_DELETED + " ) "
				+ " AND task_date >= " + startDate.getSerializedDate() + " AND task_date <= " + endDate.getSerializedDate();
		// When the preference is on, tasks in the completed state are left out of the query.
		if (Preferences.getIsHideCompleted(context))
			where += " AND status != " + Utils.TASK_STATE_COMPLETED;
		// The columns come from TasksListView.PROJECTION and the ORDER BY text comes from the
		// user's sort preference.
		Cursor c = context.getContentResolver().query(TaskOM.CONTENT_URI, TasksListView.PROJECTION, where, null, Preferences.getSortBy(context));
		TextView noEvent = (TextView) layoutView.findViewById(R.id.no_event);
		List<TaskListItemOM> taskListItemOMs = new ArrayList<TaskListItemOM>();
		// Each row is copied into a TaskListItemOM so the cursor can be closed before the adapter
		// is built. The adapter then holds plain objects instead of an open cursor.
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			TaskListItemOM taskListItemOM = new TaskListItemOM();
			taskListItemOM.setItemId(c.getLong(c.getColumnIndex("_id")));
			taskListItemOM.setAmountPerUnit(c.getDouble(c.getColumnIndex("amount")));
			taskListItemOM.setContactId(c.getLong(c.getColumnIndex("contact_id")));
			taskListItemOM.setDescription(c.getString(c.getColumnIndex("description")));
			taskListItemOM.setDueDate(c.getLong(c.getColumnIndex("task_date")));
			taskListItemOM.setLabelId(c.getLong(c.getColumnIndex("label_id")));
			taskListItemOM.setLocationLat(c.getString(c.getColumnIndex("loc_lat")));
			taskListItemOM.setLocationLong(c.getString(c.getColumnIndex("loc_long")));
			taskListItemOM.setLocationName(c.getString(c.getColumnIndex("location_name")));
			taskListItemOM.setParentId(c.getLong(c.getColumnIndex("parent_task_id")));
			taskListItemOM.setPriorityId(c.getLong(c.getColumnIndex("priority_id")));
			taskListItemOM.setProjectId(c.getLong(c.getColumnIndex("project_id")));
			taskListItemOM.setQuantity(c.getInt(c.getColumnIndex("quantity")));
			taskListItemOM.setQuantityUnits(c.getString(c.getColumnIndex("quantity_units")));
			taskListItemOM.setReminder(c.getLong(c.getColumnIndex("reminder_date")));
			taskListItemOM.setStarred(c.getInt(c.getColumnIndex("is_starred")));
			taskListItemOM.setStatus(c.getInt(c.getColumnIndex("status")));
			taskListItemOM.setTitle(c.getString(c.getColumnIndex("title")));
			taskListItemOM.setIcon(c.getString(c.getColumnIndex("icon")));
			taskListItemOMs.add(taskListItemOM);
		}
		// Any exception from close is swallowed.
		try {
			c.close();
		} catch (Exception e) {
		}

		// A new adapter and new listeners are installed on every call, which replaces the previous
		// ones.
		TaskExpandableListAdapter taskExpandableListAdapter = new TaskExpandableListAdapter(context, taskListItemOMs);
		listView.setAdapter(taskExpandableListAdapter);
		listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		ColorDrawable listDivider = new ColorDrawable(getResources().getColor(R.color.list_divider));
		listView.setDivider(listDivider);
		listView.setDividerHeight(1);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
											 int groupPosition, int childPosition, long id) {
				// Casts the row view's tag to TaskListItemOM, so the adapter must tag every row
				// view with one. Returning true marks the tap as handled.
				TaskListItemOM slideMenuListItemOM = (TaskListItemOM) v.getTag();
				showOptions(slideMenuListItemOM);
				return true;
			}
		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
											int groupPosition, long id) {
				// Returning true consumes the group click, so tapping a group opens the dialog
				// instead of expanding or collapsing it.
				TaskListItemOM slideMenuListItemOM = (TaskListItemOM) v.getTag();
				showOptions(slideMenuListItemOM);
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// When user clicks on the previous month button, decreases MONTH by 1
		// and update the list.
		if (v == prevMonth) {
			// Moving back from January (0) wraps to December (11) of the previous year.
			if (month <= 0) {
				month = 11;
				year -= 1;
			} else
				month -= 1;
			updateList();

		}
		// When user clicks on the next month button, increases the MONTH by 1
		// and update the list.
		if (v == nextMonth) {
			// Moving forward from December (11) wraps to January (0) of the next year.
			if (month >= 11) {
				month = 0;
				year += 1;
			} else
				month += 1;
			updateList();
		}
	}

	/**
	 * The menu depends on the task's status. A completed task gets edit (0) and delete (1); any
	 * other task gets mark completed (0), edit (1) and delete (2).
	 */
	void showOptions(final TaskListItemOM slideMenuListItemOM) {
		CharSequence[] titles;
		if (slideMenuListItemOM.getStatus() == Utils.TASK_STATE_COMPLETED) {
			titles = new CharSequence[]{getResources().getString(R.string.menu_edit),
					getResources().getString(R.string.menu_delete)};
		} else {
			titles = new CharSequence[]{getResources().getString(R.string.mark_completed)
					, getResources().getString(R.string.menu_edit)
					, getResources().getString(R.string.menu_delete)
			};
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);
		builder.setTitle(slideMenuListItemOM.getTitle());
		builder.setItems(titles, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Checks the same status again to map the clicked index back to its action,
				// because the indices shift by one between the two menus.
				if (slideMenuListItemOM.getStatus() == Utils.TASK_STATE_COMPLETED) {
					if (item == 0) {
						Intent intent = new Intent(context, AddTask.class);
						// The task id is sent to AddTask as a String extra, not as a long.
						intent.putExtra("_id", slideMenuListItemOM.getItemId() + "");
						startActivity(intent);
					} else if (item == 1) {
						deleteTask(slideMenuListItemOM.getItemId());
					}
				} else {
					if (item == 0) {
						markTaskAsCompleted(slideMenuListItemOM.getItemId());
					} else if (item == 1) {
						Intent intent = new Intent(context, AddTask.class);
						intent.putExtra("_id", slideMenuListItemOM.getItemId() + "");
						startActivity(intent);
					} else if (item == 2) {
						deleteTask(slideMenuListItemOM.getItemId());
					}
				}
			}
		});
		builder.show();
	}

	/**
	 * Updates the task's own row through its id URI, then sets every row whose parent_task_id
	 * equals Id. Only direct children are covered; their own children are not.
	 */
	private void markTaskAsCompleted(long Id) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("status", Utils.TASK_STATE_COMPLETED);
		Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
		context.getContentResolver().update(uri, contentValues, null, null);
		ContentValues childValues = new ContentValues();
		childValues.put("status", Utils.TASK_STATE_COMPLETED);
		String where = "parent_task_id = " + Id;
		context.getContentResolver().update(TaskOM.CONTENT_URI, childValues, where, null);
		updateList();
		updateWidget();
	}

	/**
	 * Collects the ids of children that are not marked deleted. If there are none, the task is
	 * deleted at once and the list and widget are refreshed here. Otherwise the prompt's listener
	 * does the deleting and refreshing.
	 */
	void deleteTask(final long Id) {
		String where = "parent_task_id = " + Id + " AND ( is_mark_deleted IS NULL OR is_mark_deleted != " + Utils.IS_DELETED + " )";
		String[] PROJECTION = {"_id", "title", "_id"};
		Cursor c = context.getContentResolver().query(TaskOM.CONTENT_URI, PROJECTION, where, null, null);
		int count = c.getCount();
		final ArrayList<Long> childIdList = new ArrayList<Long>();
		for (int i = 0; i < count; i++) {
			c.moveToPosition(i);
			childIdList.add(c.getLong(c.getColumnIndex("_id")));
		}
		try {
			c.close();
		} catch (Exception e) {

		}

		if (count > 0) {
			showChildDeletePrompt(Id, childIdList);
		} else {
			Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
			context.getContentResolver().delete(uri, null, null);
			updateList();
			updateWidget();
		}
	}

	/**
	 * Option 0 clears parent_task_id to "0" on every child of Id so none of them points at the
	 * deleted task, then deletes the parent. Option 1 deletes each child in childIdList, then the
	 * parent. childIdList was read when deleteTask ran, not when the user makes the choice.
	 */
	void showChildDeletePrompt(final long Id, final ArrayList<Long> childIdList) {
		AlertDialog.Builder builder;
		CharSequence[] titles;
		titles = new CharSequence[]{getResources().getString(R.string.delete_only_parent), getResources().getString(R.string.delete_child_also)};
		builder = new AlertDialog.Builder(context, R.style.Default_Popup);
		builder.setItems(titles, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					ContentValues values = new ContentValues();
					values.put("parent_task_id", "0");
					String where = "parent_task_id = " + Id;
					context.getContentResolver().update(TaskOM.CONTENT_URI, values, where, null);
					Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
					context.getContentResolver().delete(uri, null, null);
					updateList();
				} else if (item == 1) {
					for (int i = 0; i < childIdList.size(); i++) {
						Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, childIdList.get(i));
						context.getContentResolver().delete(uri, null, null);
					}
					Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
					context.getContentResolver().delete(uri, null, null);
					updateList();
				}
				// Runs after either choice, so the widget reflects the delete.
				updateWidget();
			}
		});
		builder.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads when the fragment comes back, so changes made in AddTask are shown on return.
		updateList();
	}

	void updateWidget() {
		// Returns early when the fragment is detached. Only a ListStyle host gets its widget
		// refreshed.
		if (getActivity() == null) {
			return;
		}

		if (getActivity() instanceof ListStyle) {
			((ListStyle) getActivity()).updateWidget();
		}
	}
}
