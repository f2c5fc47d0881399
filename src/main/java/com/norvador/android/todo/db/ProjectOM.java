/*
 * Defines the content URI, column names and a name-ascending default sort for project rows.
 * PARENT_PROJECT_ID names a column that holds another project's id.
 */
package com.norvador.android.todo.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class ProjectOM implements BaseColumns {
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.norvador.android.todo/project");

	public static final String NAME = "name";
	public static final String COLOR = "color";
	public static final String PARENT_PROJECT_ID = "parent_project_id";
	public static final String DESCRIPTION = "description";
	public static final String SYNC_ID = "sync_id";
	public static final String IS_DELETED = "is_deleted";
	public static final String CREATED_DATE = "created_date";
	public static final String MODIFIED_DATE = "modified_date";
	public static final String POSITION = "position";
	/**
	 * Sorts alphabetically by name, the same clause that LabelOM and PriorityOM use.
	 */
	public static final String DEFAULT_SORT_ORDER = "name ASC";

	// Extra fields
	public static final String EXTRA_TEXT_ONE = "extra_one";
	public static final String EXTRA_TEXT_TWO = "extra_two";
	public static final String EXTRA_TEXT_THREE = "extra_three";
	/**
	 * Uses the extra_image spelling, as LabelOM and PriorityOM do.
	 */
	public static final String EXTRA_IMAGE_ONE = "extra_image";
}
