/*
 * Defines the content URI and column names for filter rows. These include id columns named
 * label_id, project_id, parent_task_id, priority_id and contact_id, and text columns such as
 * task_title_contains. Unlike LabelOM and ProjectOM, it defines no default sort order.
 */
package com.norvador.android.todo.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class FilterOM implements BaseColumns {
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.norvador.android.todo/filter");

	public static final String TITLE = "title";
	public static final String TASK_TITLE_CONTAINS = "task_title_contains";
	public static final String TASK_DATE = "task_date";
	public static final String LABEL_ID = "label_id";
	public static final String PROJECT_ID = "project_id";
	public static final String PARENT_TASK_ID = "parent_task_id";
	public static final String PRIORITY_ID = "priority_id";
	public static final String STATUS = "status";
	public static final String CONTACT_ID = "contact_id";
	/**
	 * Although the constant name ends in CONTAINS, the column string is plain description.
	 */
	public static final String DESCRIPTION_CONTAINS= "description";
	public static final String MODIFIED_DATE = "modified_date";
	public static final String CREATED_DATE = "created_date";
	public static final String SYNC_ID = "sync_id";
	public static final String POSITION = "position";
	public static final String TASK_COLOR = "task_color";

	// Extra fields
	public static final String EXTRA_TEXT_ONE = "extra_one";
	public static final String EXTRA_TEXT_TWO = "extra_two";
	public static final String EXTRA_TEXT_THREE = "extra_three";
	public static final String EXTRA_TEXT_FOUR = "extra_four";
	public static final String EXTRA_TEXT_FIVE = "extra_five";
	public static final String EXTRA_TEXT_SIX = "extra_six";
	/**
	 * The image extras are extra_seven and extra_eight, continuing the extra_ numbering after the
	 * six text columns.
	 */
	public static final String EXTRA_IMAGE_ONE = "extra_seven";
	public static final String EXTRA_IMAGE_TWO = "extra_eight";

	public static final String ICON = "icon";

	// if a task is mark for delete
	public static final String IS_DELETED = "is_mark_deleted";
	/**
	 * The delete flag here is is_mark_deleted, the same as RecursiveTaskOM, not the is_deleted
	 * used by LabelOM and others.
	 */
	public static final String IS_STARRED = "is_starred";
}
