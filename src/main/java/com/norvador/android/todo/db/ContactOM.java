/*
 * Holds the content URI, column names and ORDER BY fragments for contact rows, so every query and
 * insert uses one spelling of each column. Each SORT_BY_ string is built from a column constant
 * plus " ASC " and can be passed wherever a sort order string is accepted.
 */
package com.norvador.android.todo.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class ContactOM implements BaseColumns
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.norvador.android.todo/contact");
	
	public static final String FIRST_NAME = "fname";
	public static final String MIDDLE_NAME = "mname";
	public static final String LAST_NAME = "lname";
	public static final String EMAILS = "emails";
	public static final String NOTE = "note";
	public static final String PROFILE_PICTURE = "pic";
	public static final String MODIFIED_DATE = "modified_date";
	public static final String CREATED_DATE = "created_date";
	public static final String SYNC_ID = "sync_id";
	public static final String POSITION = "position";
	public static final String CONTACT_NUMBER = "contact";
	public static final String PHONE_CONTACT_REF = "contact_ref";
	public static final String NICK_NAME = "nick_name";
	public static final String COLOR = "color";
	public static final String NAME_PREFIX = "name_prefix";
	/**
	 * The column string is spelled name_suffex, so code that refers to this column should use this
	 * constant rather than typing the name.
	 */
	public static final String NAME_SUFFIX = "name_suffex";
	
	//Extra fields
	public static final String EXTRA_TEXT_ONE = "extra_one";
	public static final String EXTRA_TEXT_TWO = "extra_two";
	public static final String EXTRA_TEXT_THREE = "extra_three";
	/**
	 * The column string is extra_seven, as in CommentOM, not the extra_image used by LabelOM.
	 */
	public static final String EXTRA_IMAGE_ONE = "extra_seven";
	public static final String IS_DELETED = "is_deleted";
	
	// Default sort order
	public static final String DEFAULT_SORT_ORDER = FIRST_NAME + " ASC ";
	
	/**
	 * Produces the same clause as the default sort order, "fname ASC ", including the trailing
	 * space.
	 */
	public static final String SORT_BY_FIRST_NAME = FIRST_NAME + " ASC ";
	
	public static final String SORT_BY_MIDDLE_NAME = MIDDLE_NAME + " ASC ";
	public static final String SORT_BY_LAST_NAME  = LAST_NAME + " ASC ";
	/**
	 * Sorts in ascending created_date order, the opposite direction of CommentOM's DESC default.
	 */
	public static final String SORT_BY_CREATED_DATE = CREATED_DATE + " ASC ";
}
