/*
 * Implements the app's content provider over one SQLite database that holds tasks, templates,
 * recurring series, comments, contacts, labels, projects, priorities and filters. A callback on
 * the nested helper creates every table from the schema strings and seeds default labels, projects
 * and priorities. Any version change drops the tables and rebuilds them the same way. Query,
 * insert, update and delete pick a table by exact comparison of the incoming URI with each table's
 * CONTENT_URI. Insert validates and fills default columns. Delete never removes rows: it sets a
 * deleted flag, and for contacts, labels, projects, priorities and recurring series it first
 * updates the rows that point at the target.
 */
package com.norvador.android.todo.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norvador.android.todo.Utils;

public class DBProvider extends ContentProvider {
  private static final String TAG = "BillsProvider";
  private static final String DATABASE_NAME = "qtodo.db";
  /**
   * Any change to this number makes onUpgrade drop every table, so all stored rows are lost and
   * only the seeded defaults come back.
   */
  private static final int DATABASE_VERSION = 2;

  /**
   * These names are used both to build the DROP statements in onUpgrade and to pick the target
   * table in each provider method, so they must match the table names inside the CREATE strings
   * below.
   */
  public static final String TASK_TABLE = "tasks";
  public static final String TEMPLATE_TABLE = "template";
  public static final String RECURSIVE_TASK_TABLE = "recursive_events";
  public static final String COMMENTS_TABLE = "task_comments";
  public static final String CONTACT_TABLE = "contacts";
  public static final String LABELS_TABLE = "labels";
  public static final String PROJECTS_TABLE = "projects";
  public static final String PRIORITY_TABLE = "priority";
  public static final String FILTER_TABLE = "task_filters";

  public static final String AUTHORITY = "com.norvador.android.todo";

  /**
   * Columns declared LONG have no INT, TEXT, BLOB or REAL in their type name, so SQLite gives them
   * NUMERIC affinity, and a string such as "0" put by insert is stored as the integer 0. The _id
   * INTEGER PRIMARY KEY column is the rowid, so db.insert returns it.
   */
  static String DATABASE_CREATE1 = "create table tasks( _id INTEGER PRIMARY KEY  , title TEXT , parent_task_id LONG  , recursive_id LONG  , status INTEGER  , icon TEXT  , label_id LONG  , project_id LONG  , priority_id LONG  , task_date LONG  , tags TEXT  , description TEXT  , amount TEXT  , quantity TEXT  , quantity_units TEXT  , is_starred INTEGER  , task_color TEXT  , reminder_date LONG  , snooze_date LONG  , image_one BLOB  , image_two BLOB  , location_name TEXT  , loc_lat TEXT  , loc_long TEXT  , contact_id LONG  , is_mark_deleted INTEGER  , modified_date TEXT  , sync_id TEXT  , position INTEGER  , created_date LONG  , extra_one TEXT  , extra_two TEXT  , extra_three TEXT  , extra_four TEXT  , extra_five TEXT  , extra_six TEXT  , extra_seven BLOB  , extra_eight BLOB  ); ";

  /**
   * Same shape as tasks but without parent_task_id, recursive_id and snooze_date; values carrying
   * those columns make the insert fail, and insert then throws SQLException.
   */
  static String DATABASE_CREATE2 = "create table template( _id INTEGER PRIMARY KEY  , title TEXT , status INTEGER  , icon TEXT  , label_id LONG  , project_id LONG  , priority_id LONG  , task_date LONG  , tags TEXT  , description TEXT  , amount TEXT  , quantity TEXT  , quantity_units TEXT  , is_starred INTEGER  , task_color TEXT  , reminder_date LONG  , image_one BLOB  , image_two BLOB  , location_name TEXT  , loc_lat TEXT  , loc_long TEXT  , contact_id LONG  , is_mark_deleted INTEGER  , modified_date TEXT  , sync_id TEXT  , position INTEGER  , created_date LONG  , extra_one TEXT  , extra_two TEXT  , extra_three TEXT  , extra_four TEXT  , extra_five TEXT  , extra_six TEXT  , extra_seven BLOB  , extra_eight BLOB ); ";

  /**
   * Adds recursive_type, rend_date and next_date to the task columns; insert rejects a row without
   * recursive_type or rend_date.
   */
  static String DATABASE_CREATE3 = "create table recursive_events( _id INTEGER PRIMARY KEY  , title TEXT , parent_task_id LONG  , status INTEGER  , icon TEXT  , label_id LONG  , project_id LONG  , priority_id LONG  , task_date LONG  , tags TEXT  , description TEXT  , amount TEXT  , quantity TEXT  , quantity_units TEXT  , is_starred INTEGER  , task_color TEXT  , image_one BLOB  , image_two BLOB  , location_name TEXT  , loc_lat TEXT  , loc_long TEXT  , contact_id LONG  , reminder_date LONG  , recursive_type INTEGER  , rend_date LONG  , next_date LONG  , is_mark_deleted INTEGER  , modified_date TEXT  , sync_id TEXT  , position INTEGER  , created_date LONG  , extra_one TEXT  , extra_two TEXT  , extra_three TEXT  , extra_four TEXT  , extra_five TEXT  , extra_six TEXT  , extra_seven BLOB  , extra_eight BLOB  ); ";

  /**
   * Comments, contacts, labels, projects and priorities flag deletion in is_deleted, not
   * is_mark_deleted; delete switches deletedColumn to match.
   */
  static String DATABASE_CREATE4 = "create table task_comments( _id INTEGER PRIMARY KEY  , task_id LONG  , comment TEXT  , image_one BLOB  , comment_date LONG  , is_deleted INTEGER  , modified_date TEXT  , sync_id TEXT  , position INTEGER  , created_date LONG  , extra_one TEXT  , extra_two TEXT  , extra_three TEXT  , extra_seven BLOB ); ";

  static String DATABASE_CREATE5 = "create table contacts( _id INTEGER PRIMARY KEY  , fname TEXT  , lname TEXT  , name_prefix TEXT  , name_suffex TEXT  , mname TEXT  , nick_name TEXT  , pic BLOB  , note TEXT  , contact TEXT  , emails TEXT  , contact_ref TEXT  , color TEXT  , position INTEGER  , is_deleted INTEGER  , modified_date TEXT  , sync_id TEXT  , created_date LONG  , extra_one TEXT  , extra_two TEXT  , extra_three TEXT  , extra_seven BLOB ); ";

  static String DATABASE_CREATE6 = "create table labels( _id INTEGER PRIMARY KEY  , name TEXT  , description TEXT  , color TEXT  , parent_label_id LONG  , position INTEGER  , is_deleted INTEGER  , modified_date TEXT  , sync_id TEXT  , created_date LONG  , extra_one TEXT  , extra_two TEXT  , extra_three TEXT  , extra_image BLOB ); ";

  static String DATABASE_CREATE7 = "create table projects( _id INTEGER PRIMARY KEY  , name TEXT  , description TEXT  , color TEXT  , parent_project_id LONG  , position INTEGER  , is_deleted INTEGER  , modified_date TEXT  , sync_id TEXT  , created_date LONG  , extra_one TEXT  , extra_two TEXT  , extra_three TEXT  , extra_image BLOB ); ";

  static String DATABASE_CREATE8 = "create table priority( _id INTEGER PRIMARY KEY  , name TEXT  , description TEXT  , color TEXT  , priority_value TEXT  , position INTEGER  , is_deleted INTEGER  , modified_date TEXT  , sync_id TEXT  , created_date LONG  , extra_one TEXT  , extra_two TEXT  , extra_three TEXT  , extra_image BLOB ); ";

  static String DATABASE_CREATE_9 = "create table task_filters( _id INTEGER PRIMARY KEY  , title TEXT , parent_task_id LONG  , task_title_contains TEXT , status INTEGER  , icon TEXT  , label_id LONG  , project_id LONG  , priority_id LONG  , task_date LONG  , description TEXT  , is_starred INTEGER  , task_color TEXT  , contact_id LONG  , is_mark_deleted INTEGER  , modified_date TEXT  , sync_id TEXT  , position INTEGER  , created_date LONG  , extra_one TEXT  , extra_two TEXT  , extra_three TEXT  , extra_four TEXT  , extra_five TEXT  , extra_six TEXT  , extra_seven BLOB  , extra_eight BLOB  ); ";

  /**
   * onCreate runs these in array order on a new database; a new table needs an entry here and a
   * DROP line in onUpgrade.
   */
  static String[] statements = {

      DATABASE_CREATE1,
      DATABASE_CREATE2,
      DATABASE_CREATE3,
      DATABASE_CREATE4,
      DATABASE_CREATE5,
      DATABASE_CREATE6,
      DATABASE_CREATE7,
      DATABASE_CREATE8,
      DATABASE_CREATE_9
  };

  /**
   * Parallel to defaultLabelColors: label i gets color i, so the color array must have at least as
   * many entries as this one.
   */
  static String[] defaultLabels = {
          "Important",
          "Urgent",
          "Grocery",
          "Home Items",
          "Books",
          "Medical",
          "Clothing"
  };

  static String[] defaultLabelColors = {
          "#4a7ce0",
          "#bf4d01",
          "#6c7a89",
          "#26b99a",
          "#595959",
          "#2a909e",
          "#fc8149"
  };

  /**
   * Parallel to defaultProjectColors by index, with the same length rule as the labels.
   */
  static String[] defaultProjects = {
          "Work",
          "Shopping",
          "Personal",
          "Office",
          "Bills",
          "Birthdays",
          "Holidays",
          "Travels"
  };

  static String[] defaultProjectColors = {
          "#ffcb3f",
          "#ed6fde",
          "#4dc13c",
          "#bdc639",
          "#3fc697",
          "#adabab",
          "#4573e8",
          "#d44fdd"
  };

  /**
   * Parallel to defaultPriorityColors by index; seeded positions are 0 for the first name, 1 for
   * the next and so on.
   */
  static String[] defaultPriorities = {
          "High",
          "Normal",
          "Low"
  };

  static String[] defaultPriorityColors = {
          "#ff4c4c",
          "#03c491",
          "#ffcc42"
  };

  /**
   * Owns creation, upgrade and opening of the database file; the provider reaches the database
   * only through this helper.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // Creates all tables before seeding, since the inserts below need the labels, projects and
      // priority tables to exist.
      for (String statement : statements)
        db.execSQL(statement);

      // Shared index into the parallel name and color arrays; reset before each seeding loop.
      int x  = 0;

      for (String label : defaultLabels) {

        ContentValues values = new ContentValues();
        values.clear();
        values.put("name",label);
        // The color is stored as the decimal string of the ARGB int from Color.parseColor;
        // "#4a7ce0" becomes 0xFF4A7CE0, which is stored as "-11895584".
        values.put("color",""+Color.parseColor(defaultLabelColors[x]));
        values.put("position", ""+x);
        values.put("parent_label_id","0");

        // Seeded rows go straight to db.insert rather than through the provider's insert, so they
        // get "0" here and no created_date or sync_id.
        values.put("modified_date","0");
        db.insert(LABELS_TABLE, null, values);
        Log.i("DB",values.toString());
        x++;
      }

      x  = 0;
      for (String project : defaultProjects) {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("name",project);
        values.put("color",""+Color.parseColor(defaultProjectColors[x]));
        // Position follows array order, so the first project sits at 0 and the last at 7.
        values.put("position", ""+x);
        values.put("parent_project_id","0");
        values.put("modified_date","0");
        db.insert(PROJECTS_TABLE, null, values);
        x++;
      }

      x  = 0;
      for (String priority : defaultPriorities) {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("name",priority);
        values.put("color",""+Color.parseColor(defaultPriorityColors[x]));
        values.put("position", ""+x);
        values.put("modified_date","0");
        db.insert(PRIORITY_TABLE, null, values);
        x++;
      }

    }

    /**
     * Ignores oldVersion and newVersion, so every upgrade behaves the same: drop, then onCreate
     * recreates the tables and reseeds the defaults.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Rebuilds all tables from scratch
      db.execSQL("DROP TABLE IF EXISTS " + TASK_TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + PROJECTS_TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + TEMPLATE_TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + RECURSIVE_TASK_TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + COMMENTS_TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + CONTACT_TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + PRIORITY_TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + LABELS_TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + FILTER_TABLE);
      onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
      super.onOpen(db);

      // Runs after super.onOpen on each open, so the database is used in rollback-journal mode
      // rather than write-ahead logging.
      db.disableWriteAheadLogging();
    }
  }

  /**
   * Set in onCreate; the database file is opened only when a method first calls
   * getWritableDatabase.
   */
  private DatabaseHelper mOpenHelper;

  @Override
  public boolean onCreate() {
    // Only builds the helper, so creating the provider does no disk work, and returning true
    // reports a successful start.
    mOpenHelper = new DatabaseHelper(getContext());
    return true;
  }

  /**
   * Returns rows from the table the URI names, with no filter of its own on the deleted flags, so
   * marked rows come back unless the caller's selection excludes them.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    // The comparison is exact, so a URI with a row id appended matches no branch and is rejected
    // as unknown.
    if  (uri.equals(TaskOM.CONTENT_URI)) {

      qb.setTables(TASK_TABLE);
    } else if (uri.equals(TemplateOM.CONTENT_URI)) {
      qb.setTables(TEMPLATE_TABLE);

    }else if (uri.equals(RecursiveTaskOM.CONTENT_URI)) {
      qb.setTables(RECURSIVE_TASK_TABLE);

    }else if (uri.equals(CommentOM.CONTENT_URI)) {
      qb.setTables(COMMENTS_TABLE);
    }  else if(uri.equals(ContactOM.CONTENT_URI)) {
      qb.setTables(CONTACT_TABLE);
    }  else if(uri.equals(LabelOM.CONTENT_URI)) {
      qb.setTables(LABELS_TABLE);
    }   else if(uri.equals(ProjectOM.CONTENT_URI)) {
      qb.setTables(PROJECTS_TABLE);
    }   else if(uri.equals(PriorityOM.CONTENT_URI)) {
      qb.setTables(PRIORITY_TABLE);
    }
    else {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    SQLiteDatabase db = mOpenHelper.getWritableDatabase();

    // Grouping and having are not passed here; the overload below accepts them.
    Cursor c = qb.query(db, projection, selection, selectionArgs, null,
        null, sortOrder);
    // Ties the cursor to the queried URI so that notifyChange calls made by insert, update and
    // delete can refresh it.
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  /**
   * An overload with extra clauses that is not part of the ContentProvider interface, so only code
   * holding this provider object can call it; table routing matches the standard query.
   */
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String having, String groupBy) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    if  (uri.equals(TaskOM.CONTENT_URI)) {

      qb.setTables(TASK_TABLE);
    } else if (uri.equals(TemplateOM.CONTENT_URI)) {
      qb.setTables(TEMPLATE_TABLE);

    }else if (uri.equals(RecursiveTaskOM.CONTENT_URI)) {
      qb.setTables(RECURSIVE_TASK_TABLE);

    }else if (uri.equals(CommentOM.CONTENT_URI)) {
      qb.setTables(COMMENTS_TABLE);
    }  else if(uri.equals(ContactOM.CONTENT_URI)) {
      qb.setTables(CONTACT_TABLE);
    }  else if(uri.equals(LabelOM.CONTENT_URI)) {
      qb.setTables(LABELS_TABLE);
    }   else if(uri.equals(ProjectOM.CONTENT_URI)) {
      qb.setTables(PROJECTS_TABLE);
    }   else if(uri.equals(PriorityOM.CONTENT_URI)) {
      qb.setTables(PRIORITY_TABLE);
    }
    else {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    SQLiteDatabase db = mOpenHelper.getWritableDatabase();

    // The signature takes having before groupBy, but they are passed here in the order
    // SQLiteQueryBuilder.query expects, groupBy then having.
    Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy,
            having, sortOrder);
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }



  /**
   * Returns null for every URI, so no MIME type is reported.
   */
  @Override
  public String getType(Uri uri) {
    return null;
  }

  /**
   * Validates and fills in defaults for the table the URI names, inserts one row, and returns the
   * table URI with the new row id appended.
   */
  @Override
  public Uri insert(Uri uri, ContentValues initialValues) {

    ContentValues values = null;
    if (initialValues != null) {
      // Works on a copy, so the defaults added below never show up in the caller's ContentValues;
      // a null argument becomes an empty set, which then fails the required-column checks.
      values = new ContentValues(initialValues);
    } else {
      values = new ContentValues();
    }

    String TABLE_NAME = "";

    Uri TABLE_URI = null;

    DateSerializer date = new DateSerializer();
    Long nowDate = date.getSerializedDate();

    if ( uri.equals(TaskOM.CONTENT_URI)) {

      TABLE_NAME = TASK_TABLE;

      TABLE_URI = TaskOM.CONTENT_URI;

      // Make sure that the fields are all set
      if (values.containsKey("title") == false) {
        throw new IllegalArgumentException("Task title is missing ");
      }

      // Missing values default to "0"; NUMERIC and INTEGER affinity store these strings as the
      // integer 0.
      if (values.containsKey("parent_task_id") == false) {
        values.put("parent_task_id", "0");
      }

      if (values.containsKey("status") == false) {
        values.put("status", "0");
      }

      if (values.containsKey("is_starred") == false) {
        values.put("is_starred", "0");
      }

      if (values.containsKey("created_date") == false) {
        // created_date holds the Long from getSerializedDate, while modified_date holds the string
        // from getStringDate.
        values.put("created_date", nowDate );
      }

      if (values.containsKey("sync_id") == false) {
        // A sync id is generated only when the caller supplied none, so a supplied sync_id is
        // stored as given.
        values.put("sync_id", Utils.generateSynId(getContext(), TaskOM.CONTENT_URI, "sync_id"));
      }

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }

    } else if (uri.equals(TemplateOM.CONTENT_URI)) {

      TABLE_NAME = TEMPLATE_TABLE;

      TABLE_URI = TemplateOM.CONTENT_URI;

      // Make sure that the title is set
      if (values.containsKey("title") == false) {
        throw new IllegalArgumentException("Template title is missing ");
      }

      if (values.containsKey("status") == false) {
        values.put("status", "0");
      }

      if (values.containsKey("is_starred") == false) {
        values.put("is_starred", "0");
      }


      if (values.containsKey("created_date") == false) {
        values.put("created_date", nowDate );
      }

      if (values.containsKey("sync_id") == false) {
        values.put("sync_id", Utils.generateSynId(getContext(), TemplateOM.CONTENT_URI, "sync_id"));
      }

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }

    } else if (uri.equals(RecursiveTaskOM.CONTENT_URI)) {

      TABLE_NAME = RECURSIVE_TASK_TABLE;

      TABLE_URI = RecursiveTaskOM.CONTENT_URI;
      // Make sure that the title is set
      if (values.containsKey("title") == false) {
        throw new IllegalArgumentException("Recursive title is missing ");
      }

      // A recurring series needs a title, a recursive_type and an rend_date; any one missing
      // throws before the database is touched.
      if (values.containsKey("recursive_type") == false) {
        throw new IllegalArgumentException("Recursive Type is missing ");
      }

      if (values.containsKey("rend_date") == false) {
        throw new IllegalArgumentException("End Date is missing ");
      }

      if (values.containsKey("status") == false) {
        values.put("status", "0");
      }

      if (values.containsKey("is_starred") == false) {
        values.put("is_starred", "0");
      }


      if (values.containsKey("created_date") == false) {
        values.put("created_date", nowDate );
      }

      if (values.containsKey("sync_id") == false) {
        values.put("sync_id", Utils.generateSynId(getContext(), RecursiveTaskOM.CONTENT_URI, "sync_id"));
      }

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }
    } else if (uri.equals(CommentOM.CONTENT_URI)) {

      TABLE_NAME = COMMENTS_TABLE;

      TABLE_URI = CommentOM.CONTENT_URI;

      if (values.containsKey("task_id") == false) {
        throw new IllegalArgumentException("Task ID is missing ");
      }

      if (values.containsKey("comment") == false) {
        throw new IllegalArgumentException("Comment Text is missing ");
      }

      if (values.containsKey("comment_date") == false) {
        values.put("comment_date", nowDate );
      }

      if (values.containsKey("created_date") == false) {
        values.put("created_date", nowDate );
      }

      if (values.containsKey("sync_id") == false) {
        values.put("sync_id", Utils.generateSynId(getContext(), CommentOM.CONTENT_URI, "sync_id"));
      }

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }


    }   else if (uri.equals(ContactOM.CONTENT_URI)) {

      TABLE_NAME = CONTACT_TABLE;

      TABLE_URI = ContactOM.CONTENT_URI;

      // At least one of the four name parts must be present; a contact with only a nick_name
      // passes.
      if (values.containsKey("fname") == false
              && values.containsKey("lname") == false
              && values.containsKey("mname") == false
              && values.containsKey("nick_name") == false) {
        throw new IllegalArgumentException("Contact Name is missing ");
      }

      if (values.containsKey("created_date") == false) {
        values.put("created_date", nowDate );
      }

      if (values.containsKey("sync_id") == false) {
        values.put("sync_id", Utils.generateSynId(getContext(), ContactOM.CONTENT_URI, "sync_id"));
      }

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }


    }   else if (uri.equals(LabelOM.CONTENT_URI)) {

      TABLE_NAME = LABELS_TABLE;

      TABLE_URI = LabelOM.CONTENT_URI;

      if (values.containsKey("name") == false) {
        throw new IllegalArgumentException("Label title is missing ");
      }

      if (values.containsKey("parent_label_id") == false) {
        // Unlike the task defaults this puts an int, but both end up stored as 0 under the
        // column's NUMERIC affinity.
        values.put("parent_label_id",0);
      }

      if (values.containsKey("created_date") == false) {
        values.put("created_date", nowDate );
      }

      if (values.containsKey("sync_id") == false) {
        values.put("sync_id", Utils.generateSynId(getContext(), LabelOM.CONTENT_URI, "sync_id"));
      }

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }


    }   else if (uri.equals(ProjectOM.CONTENT_URI)) {

      TABLE_NAME = PROJECTS_TABLE;

      TABLE_URI = ProjectOM.CONTENT_URI;

      if (values.containsKey("name") == false) {
        throw new IllegalArgumentException("Project title is missing ");
      }

      if (values.containsKey("parent_project_id") == false) {
        values.put("parent_project_id",0);
      }

      if (values.containsKey("created_date") == false) {
        values.put("created_date", nowDate );
      }

      if (values.containsKey("sync_id") == false) {
        values.put("sync_id", Utils.generateSynId(getContext(), ProjectOM.CONTENT_URI, "sync_id"));
      }

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }

    }  else if (uri.equals(PriorityOM.CONTENT_URI)) {

      TABLE_NAME = PRIORITY_TABLE;

      TABLE_URI = PriorityOM.CONTENT_URI;

      if (values.containsKey("name") == false) {
        throw new IllegalArgumentException("Priority title is missing ");
      }

      if (values.containsKey("created_date") == false) {
        values.put("created_date", nowDate );
      }

      if (values.containsKey("sync_id") == false) {
        values.put("sync_id", Utils.generateSynId(getContext(), PriorityOM.CONTENT_URI, "sync_id"));
      }

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }

    } else {
      // Only the eight table URIs above are accepted for insert.
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    SQLiteDatabase db = mOpenHelper.getWritableDatabase();

    // SQLiteDatabase.insert returns -1 instead of throwing when the insert fails, which the check
    // below catches.
    long rowId = db.insert(TABLE_NAME, null, values);

    if (rowId > 0) {
      Uri resultUri = ContentUris.withAppendedId(TABLE_URI, rowId);

      // Notifies the new row's URI; cursors on the table URI are refreshed by this as well.
      getContext().getContentResolver().notifyChange(resultUri, null);

      return resultUri;
    }
    // Reached when insert returned -1, for example when values name a column the table does not
    // have.
    throw new SQLException("Failed to insert row into " + uri);
  }

  // Puts the row id taken from the uri in front of the caller's selection arguments
  private static String[] withIdArg(String id, String[] selectionArgs) {
    // With id "7" and args {"a"} the result is {"7", "a"}, matching a where clause that starts
    // with "_id = ?".
    if (selectionArgs == null) {
      return new String[] {id};
    }
    String[] args = new String[selectionArgs.length + 1];
    args[0] = id;
    System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
    return args;
  }

  // An IN over the ids of the rows of table that the where clause (bound with the same arguments)
  // selects; an empty where clause selects every row
  private static String inRows(String table, String where) {
    // For table "labels" and where "_id = ?" this gives " IN (SELECT _id FROM labels WHERE _id =
    // ?)", so the subquery uses the same placeholders, in the same order, as the main statement.
    return " IN (SELECT _id FROM " + table + (TextUtils.isEmpty(where) ? "" : " WHERE " + where) + ")";
  }

  /**
   * Marks the selected rows as deleted rather than removing them, first updating the rows that
   * refer to them, and returns the number of rows marked.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    String id = "";
    int count = 0;
    String TABLE_NAME = "";

    SQLiteDatabase db = mOpenHelper.getWritableDatabase();

    DateSerializer date  = new DateSerializer();

    // The row id, if any, is the second path segment; strip it to match the table uri
    try {
      // For a path of table/7, segment 1 is "7"; with no second segment get throws, the exception
      // is swallowed, id stays empty and only the caller's selection applies.
      id = uri.getPathSegments().get(1);
      uri  = Uri.parse(uri.toString().replace("/"+id,""));
    } catch  (Exception e)  {

    }

    // With id "7" and selection "status = ?" this is "_id = ? AND (status = ?)"; with no id it is
    // just the parenthesized selection; with neither it is empty, which marks every row in the
    // table.
    String where = (id !=""? "_id = ?"
                + (!TextUtils.isEmpty(selection) ? " AND ("	+ selection + ')'
        				: "") : (!TextUtils.isEmpty(selection) ? "  (" + selection	+ ')'
        				: ""));
    // Replaces a null argument array with an empty one because SQLiteDatabase.execSQL with bind
    // arguments throws on null.
    String[] whereArgs = id != "" ? withIdArg(id, selectionArgs) : (selectionArgs != null ? selectionArgs : new String[0]);

    // Written into deletedColumn on the selected rows, and into is_mark_deleted on tasks generated
    // from a deleted series.
    int deletedMark = Utils.IS_DELETED;

    // Default for tasks, templates and series; the other tables switch it to is_deleted.
    String deletedColumn  = "is_mark_deleted";

    if (uri.equals(TaskOM.CONTENT_URI)) {

      TABLE_NAME = TASK_TABLE;

    } else if (uri.equals(TemplateOM.CONTENT_URI)) {

      TABLE_NAME = TEMPLATE_TABLE;

    } else if (uri.equals(RecursiveTaskOM.CONTENT_URI)) {

      TABLE_NAME = RECURSIVE_TASK_TABLE;

      // Deleting a series also marks every task generated from it (recursive_id equal to the id
      // of a series row that the delete selects) as deleted, before the series row itself is marked.
      String query  =  "UPDATE "+TASK_TABLE+" SET is_mark_deleted = "+deletedMark+" , "
              + "modified_date = '"+date.getStringDate()+"' "
              + " where recursive_id" + inRows(RECURSIVE_TASK_TABLE, where);

      // If the selection tests is_mark_deleted or modified_date, marking the series rows first
      // could change which rows the subquery selects, so this runs before the final update.
      db.execSQL(query, whereArgs);

    } else if  (uri.equals(CommentOM.CONTENT_URI)) {

      TABLE_NAME = COMMENTS_TABLE;

      // Comments have no dependent rows, so only the flag is set.
      deletedColumn = "is_deleted";

    }  else if (uri.equals(ContactOM.CONTENT_URI)) {

      TABLE_NAME = CONTACT_TABLE;

      deletedColumn = "is_deleted";

      // Tasks, templates and series that point at a deleted contact have contact_id set to 0 and
      // modified_date refreshed, so no row keeps a reference to a flagged contact.
      String query =  "UPDATE "+TASK_TABLE +"  SET  contact_id = 0  , modified_date = '"+date.getStringDate()+"' " + " where "
              +"contact_id" + inRows(CONTACT_TABLE, where);

      db.execSQL(query, whereArgs);

      query =  "UPDATE "+TEMPLATE_TABLE +"  SET  contact_id = 0  , modified_date = '"+date.getStringDate()+"' " + " where "
              +"contact_id" + inRows(CONTACT_TABLE, where);

      db.execSQL(query, whereArgs);

      query =  "UPDATE "+RECURSIVE_TASK_TABLE +"  SET  contact_id = 0  , modified_date = '"+date.getStringDate()+"' " + " where "
              +"contact_id" + inRows(CONTACT_TABLE, where);

      db.execSQL(query, whereArgs);

    }
    else if (uri.equals(LabelOM.CONTENT_URI)) {

      TABLE_NAME = LABELS_TABLE;

      deletedColumn = "is_deleted";

      // Same reset for label_id in the three task-like tables before the labels are flagged.
      String query =  "UPDATE "+TASK_TABLE +"  SET  label_id = 0  , modified_date = '"+date.getStringDate()+"' " + " where "
              +"label_id" + inRows(LABELS_TABLE, where);

      db.execSQL(query, whereArgs);

      query =  "UPDATE "+TEMPLATE_TABLE +"  SET  label_id = 0  , modified_date = '"+date.getStringDate()+"' " + " where "
              +"label_id" + inRows(LABELS_TABLE, where);

      db.execSQL(query, whereArgs);

      query =  "UPDATE "+RECURSIVE_TASK_TABLE +"  SET  label_id = 0  , modified_date = '"+date.getStringDate()+"' " + " where "
              +"label_id" + inRows(LABELS_TABLE, where);

      db.execSQL(query, whereArgs);

    } else if (uri.equals(ProjectOM.CONTENT_URI)) {

      TABLE_NAME = PROJECTS_TABLE;

      deletedColumn = "is_deleted";

      // Same reset for project_id in tasks, templates and series.
      String query =  "UPDATE "+TASK_TABLE +"  SET  project_id = 0  , modified_date = '"+date.getStringDate()+"' " + " where "
              +"project_id" + inRows(PROJECTS_TABLE, where);

      db.execSQL(query, whereArgs);

      query =  "UPDATE "+TEMPLATE_TABLE +"  SET  project_id = 0  , modified_date = '"+date.getStringDate()+"' " + " where "
              +"project_id" + inRows(PROJECTS_TABLE, where);

      db.execSQL(query, whereArgs);

      query =  "UPDATE "+RECURSIVE_TASK_TABLE +"  SET  project_id = 0  , modified_date = '"+date.getStringDate()+"' " + " where "
              +"project_id" + inRows(PROJECTS_TABLE, where);

      db.execSQL(query, whereArgs);

    } else if (uri.equals(PriorityOM.CONTENT_URI)) {

      TABLE_NAME = PRIORITY_TABLE;

      deletedColumn = "is_deleted";

      // Same reset for priority_id in tasks, templates and series.
      String query =  "UPDATE "+TASK_TABLE +"  SET  priority_id = 0  , modified_date = '"+date.getStringDate()+"' " + " where "
              +"priority_id" + inRows(PRIORITY_TABLE, where);

      db.execSQL(query, whereArgs);

      query =  "UPDATE "+TEMPLATE_TABLE +"  SET  priority_id = 0  , modified_date = '"+date.getStringDate()+"' " + " where "
              +"priority_id" + inRows(PRIORITY_TABLE, where);

      db.execSQL(query, whereArgs);

      query =  "UPDATE "+RECURSIVE_TASK_TABLE +"  SET  priority_id = 0  , modified_date = '"+date.getStringDate()+"' " + " where "
              +"priority_id" + inRows(PRIORITY_TABLE, where);

      db.execSQL(query, whereArgs);

    }
    else
    {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }


    // Rows are only marked as deleted, not removed
    ContentValues cv  = new ContentValues();

    // Only the flag and modified_date change; all other columns of a flagged row keep their
    // values.
    cv.put(deletedColumn,deletedMark);
    cv.put("modified_date",date.getStringDate());

    // Runs with the same where and arguments as the reference updates above, so it flags exactly
    // the rows those subqueries selected.
    count = db.update(TABLE_NAME, cv, where, whereArgs);

    // Notifies the table URI, since any row id was stripped from uri above.
    getContext().getContentResolver().notifyChange(uri, null);

    return count;
  }

  /**
   * Applies the values to the selected rows of the table the URI names, stamping modified_date
   * unless the caller set it, and returns the number of rows changed.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    int  count = 0;

    String TABLE_NAME = "";

    String id  =  "";
    SQLiteDatabase db = mOpenHelper.getWritableDatabase();

    // The row id, if any, is the second path segment; strip it to match the table uri
    try {
       // Same id extraction as in delete: a second path segment becomes the row id and is removed
       // so the URI matches its table.
       id = uri.getPathSegments().get(1);
      uri  = Uri.parse(uri.toString().replace("/"+id,""));
    } catch (Exception e) {

    }

    DateSerializer date  =  new DateSerializer();

    if ( uri.equals(TaskOM.CONTENT_URI)) {

      TABLE_NAME = TASK_TABLE;

      // Puts the timestamp into the caller's own ContentValues object, not a copy.
      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }

    } else if (uri.equals(TemplateOM.CONTENT_URI)) {

      TABLE_NAME = TEMPLATE_TABLE;

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }

    } else if (uri.equals(RecursiveTaskOM.CONTENT_URI)) {

      TABLE_NAME = RECURSIVE_TASK_TABLE;

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }

    } else if (uri.equals(CommentOM.CONTENT_URI)) {

      TABLE_NAME = COMMENTS_TABLE;

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }

    }   else if (uri.equals(ContactOM.CONTENT_URI)) {

      TABLE_NAME = CONTACT_TABLE;

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }

    } else if (uri.equals(LabelOM.CONTENT_URI)) {

      TABLE_NAME = LABELS_TABLE;

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }

    } else if (uri.equals(ProjectOM.CONTENT_URI)) {

      TABLE_NAME = PROJECTS_TABLE;

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }

    } else if (uri.equals(PriorityOM.CONTENT_URI)) {

      TABLE_NAME = PRIORITY_TABLE;

      if (values.containsKey("modified_date") == false) {
        values.put("modified_date", date.getStringDate() );
      }

    } else {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // The where clause and argument order match delete; without an id, selectionArgs goes through
    // unchanged, and null is accepted by db.update.
    count = db.update(TABLE_NAME, values,

        (id !=""? "_id = ?"
                + (!TextUtils.isEmpty(selection) ? " AND ("	+ selection + ')'
        				: "") : (!TextUtils.isEmpty(selection) ? "  (" + selection	+ ')'
        				: "")), id != "" ? withIdArg(id, selectionArgs) : selectionArgs);

    // Notifies the stripped table URI even when no row was changed.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }


  public static void resetDB(Context c) {
    c.getContentResolver();
  }


  /**
   * Returns the file name the helper opens, so other code can locate the same database.
   */
  public static String getDBName() {

    return DATABASE_NAME;

  }

}
