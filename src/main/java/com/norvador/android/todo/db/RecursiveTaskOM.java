/*
 * Defines the content URI, column names and two sort clauses for recursive task rows. The columns
 * cover a task date, a recursive type, end and next dates, a reminder, id links, location,
 * amounts, two images and flags. The default order sorts by date, then title; TITLE_SORT_ORDER
 * sorts by title, then date.
 */
package com.norvador.android.todo.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class RecursiveTaskOM implements BaseColumns {
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.norvador.android.todo/recursive_task");

	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String TASK_DATE = "task_date";
	public static final String RECURSIVE_TYPE = "recursive_type";
	/**
	 * The column strings are shortened: rend_date for the end date and next_date for the next task
	 * date.
	 */
	public static final String RECURSIVE_END_DATE = "rend_date";
	public static final String RECURSIVE_NEXT_TASK_DATE = "next_date";
	public static final String REMINDER_DATE = "reminder_date";
	public static final String LABEL_ID = "label_id";
	public static final String PROJECT_ID = "project_id";
	/**
	 * The constant name has a double underscore, but the column string is parent_task_id, the same
	 * as FilterOM.PARENT_TASK_ID.
	 */
	public static final String PARENT_TASK__ID = "parent_task_id";
	public static final String PRIORITY_ID = "priority_id";
	public static final String STATUS = "status";
	public static final String CONTACT_ID = "contact_id";
	/**
	 * Latitude and longitude are stored in two separate columns, loc_lat and loc_long.
	 */
	public static final String LOCATION_LAT = "loc_lat";
	public static final String LOCATION_LONG = "loc_long";
	public static final String LOCATION_NAME = "location_name";
	public static final String MODIFIED_DATE = "modified_date";
	public static final String CREATED_DATE = "created_date";
	public static final String SYNC_ID = "sync_id";
	public static final String POSITION = "position";
	public static final String TASK_TAGS = "tags";
	public static final String AMOUNT = "amount";
	public static final String QUANTITY = "quantity";
	public static final String QUANTITY_UNITS_NAME = "quantity_units";
	public static final String TASK_COLOR = "task_color";
	public static final String ICON = "icon";

	// Extra fields
	public static final String EXTRA_TEXT_ONE = "extra_one";
	public static final String EXTRA_TEXT_TWO = "extra_two";
	public static final String EXTRA_TEXT_THREE = "extra_three";
	public static final String EXTRA_TEXT_FOUR = "extra_four";
	public static final String EXTRA_TEXT_FIVE = "extra_five";
	public static final String EXTRA_TEXT_SIX = "extra_six";
	/**
	 * The image extras extra_seven and extra_eight are separate from the IMAGE_ONE and IMAGE_TWO
	 * columns below.
	 */
	public static final String EXTRA_IMAGE_ONE = "extra_seven";
	public static final String EXTRA_IMAGE_TWO = "extra_eight";

	// Images
	public static final String IMAGE_ONE = "image_one";
	public static final String IMAGE_TWO = "image_two";

	// if a task is mark for delete
	public static final String IS_DELETED = "is_mark_deleted";
	/**
	 * The delete flag alongside this one is is_mark_deleted, as in FilterOM.
	 */
	public static final String IS_STARRED = "is_starred";

	// Default sort order
	public static final String DEFAULT_SORT_ORDER = "task_date ASC , "
			+ TITLE + " ASC ";
	/**
	 * Sorts by title first and uses task_date only to break ties between equal titles, the reverse
	 * of the default order.
	 */
	public static final String TITLE_SORT_ORDER = "" + TITLE + " ASC , "
			+ TASK_DATE + " ASC ";
}
