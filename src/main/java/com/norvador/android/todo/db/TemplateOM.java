/*
 * Column names, one sort clause and the content URI for template rows. Each shared constant holds
 * the same column string as its TaskOM twin, so code can move values between the two tables by
 * name. Templates have no recursive, snooze or parent-task columns.
 */
package com.norvador.android.todo.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class TemplateOM implements BaseColumns {

	/**
	 * This URI has the same authority as TaskOM's, and the template path segment selects this
	 * table.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.norvador.android.todo/template");

	/**
	 * Templates sort by title first and use task_date only to order templates with equal titles,
	 * which is the reverse of the task default.
	 */
	public static final String DEFAULT_SORT_ORDER = "title ASC , task_date ASC ";

	public static final String TITLE = "title";

	public static final String TASK_DATE = "task_date";

	public static final String STATUS = "status";

	public static final String DESCRIPTION = "description";

	public static final String LABEL_ID = "label_id";

	public static final String PRIORITY_ID = "priority_id";

	public static final String IS_STARRED = "is_starred";

	/**
	 * The constant is named IS_DELETED but holds is_mark_deleted, as in TaskOM.
	 */
	public static final String IS_DELETED = "is_mark_deleted";

	public static final String CREATED_DATE = "created_date";

	public static final String MODIFIED_DATE = "modified_date";

	public static final String LOCATION_NAME = "location_name";
	
	public static final String LOCATION_LAT = "loc_lat";
	
	public static final String LOCATION_LONG = "loc_long";
	
	public static final String ICON = "icon";
	
	public static final String CONTACT_ID = "contact_id";
	
	public static final String SYNC_ID = "sync_id";
	
	public static final String AMOUNT = "amount";
	
	public static final String QUANTITY = "quantity";
	
	public static final String QUANTITY_UNITS_NAME = "quantity_units";
	
	public static final String TASK_COLOR = "task_color";
	
	public static final String PROJECT_ID = "project_id";
	
	public static final String TASK_TAGS = "tags";
	
	public static final String REMINDER_DATE = "reminder_date";

	public static final String IMAGE_ONE = "image_one";

	public static final String IMAGE_TWO = "image_two";

	public static final String POSITION = "position";
	
	public static final String EXTRA_TEXT_ONE = "extra_one";

	public static final String EXTRA_TEXT_TWO = "extra_two";

	public static final String EXTRA_TEXT_THREE = "extra_three";

	public static final String EXTRA_TEXT_FOUR = "extra_four";
	
	public static final String EXTRA_TEXT_FIVE = "extra_five";

	public static final String EXTRA_TEXT_SIX = "extra_six";

	/**
	 * These two image constants point to the extra_seven and extra_eight columns.
	 */
	public static final String EXTRA_IMAGE_ONE = "extra_seven";

	public static final String EXTRA_IMAGE_TWO = "extra_eight";
}
