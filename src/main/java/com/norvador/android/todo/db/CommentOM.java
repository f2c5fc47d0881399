/*
 * Holds the content URI and column names for comment rows, so code that reads or writes comments
 * uses these constants instead of literal strings. Implementing BaseColumns also brings in the
 * standard _ID and _COUNT names.
 */
package com.norvador.android.todo.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class CommentOM implements BaseColumns 
{
	/**
	 * Uses the same authority as the other OM classes; only the last path segment, comment,
	 * differs.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.norvador.android.todo/comment");

	/**
	 * The default sort order, comment_date DESC, sorts on this column, so the latest comment date
	 * comes first.
	 */
	public static final String COMMENT_DATE = "comment_date";
	public static final String COMMENT_TEXT = "comment";
	public static final String MODIFIED_DATE = "modified_date";
	public static final String CREATED_DATE = "created_date";
	public static final String TASK_ID = "task_id";
	public static final String SYNC_ID = "sync_id";
	public static final String POSITION = "position";
	
	//Extra fields
	public static final String EXTRA_TEXT_ONE = "extra_one";
	public static final String EXTRA_TEXT_TWO = "extra_two";
	public static final String EXTRA_TEXT_THREE = "extra_three";
	/**
	 * The column string is extra_seven, the same string that ContactOM, FilterOM and
	 * RecursiveTaskOM use for their first image extra.
	 */
	public static final String EXTRA_IMAGE_ONE = "extra_seven";
	public static final String IMAGE_ONE = "image_one";
	public static final String IS_DELETED = "is_deleted";

	// Default sort order
	public static final String DEFAULT_SORT_ORDER = "comment_date DESC";
}
