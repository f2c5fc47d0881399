/*
 * Defines the content URI, column names and a name-ascending default sort for priority rows, so
 * callers refer to priority columns through these constants.
 */
package com.norvador.android.todo.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class PriorityOM implements BaseColumns {
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.norvador.android.todo/priority");

	public static final String NAME = "name";
	public static final String COLOR = "color";
	public static final String DESCRIPTION = "description";
	public static final String SYNC_ID = "sync_id";
	public static final String POSITION = "position";
	public static final String CREATED_DATE = "created_date";
	public static final String MODIFIED_DATE = "modified_date";
	public static final String IS_DELETED = "is_deleted";
	/**
	 * The default sort order ranks rows by name, not by this column, so ordering by priority value
	 * needs an explicit sort string.
	 */
	public static final String PRIORITY_VALUE = "priority_value";

	// Extra fields
	public static final String EXTRA_TEXT_ONE = "extra_one";
	public static final String EXTRA_TEXT_TWO = "extra_two";
	public static final String EXTRA_TEXT_THREE = "extra_three";
	/**
	 * Shares the extra_image spelling with LabelOM and ProjectOM.
	 */
	public static final String EXTRA_IMAGE_ONE = "extra_image";

	// Default sort order
	public static final String DEFAULT_SORT_ORDER = "name ASC";

}
