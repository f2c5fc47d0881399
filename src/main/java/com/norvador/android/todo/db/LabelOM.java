/*
 * Defines the content URI, column names and a name-ascending default sort for label rows.
 * PARENT_LABEL_ID names a column that holds another label's id.
 */
package com.norvador.android.todo.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class LabelOM implements BaseColumns {
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.norvador.android.todo/label");

	public static final String NAME = "name";
	public static final String COLOR = "color";
	public static final String PARENT_LABEL_ID = "parent_label_id";
	public static final String DESCRIPTION = "description";
	public static final String SYNC_ID = "sync_id";
	public static final String IS_DELETED = "is_deleted";
	public static final String CREATED_DATE = "created_date";
	public static final String MODIFIED_DATE = "modified_date";
	public static final String POSITION = "position";
	/**
	 * Sorts alphabetically by the name column.
	 */
	public static final String DEFAULT_SORT_ORDER = "name ASC";

	// Extra fields
	public static final String EXTRA_TEXT_ONE = "extra_one";
	public static final String EXTRA_TEXT_TWO = "extra_two";
	public static final String EXTRA_TEXT_THREE = "extra_three";
	/**
	 * The image extra here is extra_image, not the extra_seven used by CommentOM, ContactOM,
	 * FilterOM and RecursiveTaskOM.
	 */
	public static final String EXTRA_IMAGE_ONE = "extra_image";
}
