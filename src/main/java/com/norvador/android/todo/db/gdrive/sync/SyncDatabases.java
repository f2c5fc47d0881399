/*
 * Merges rows from a downloaded SQLite database file into the app's content provider on a
 * background thread, then makes a local backup and opens the upload screen. The constructor shows
 * a progress dialog whose Cancel button sets the volatile mCanceled flag, and every row loop
 * checks that flag. doInBackground runs syncDatabases, and onPostExecute acts on its Boolean
 * result and on mErrorMsg. syncDatabases works through the tables with parents first, so that
 * later passes can map foreign keys to rows that have already been merged. Three lookup helpers
 * turn each downloaded row into either a local _id to update, ID_FOR_NOT_FOUND_ROW (insert) or
 * ID_FOR_SKIP_ROW (leave the local row alone).
 */
package com.norvador.android.todo.db.gdrive.sync;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.norvador.android.todo.Preferences;
import com.norvador.android.todo.R;
import com.norvador.android.todo.Utils;
import com.norvador.android.todo.db.CommentOM;
import com.norvador.android.todo.db.ContactOM;
import com.norvador.android.todo.db.DBExportImport;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.LabelOM;
import com.norvador.android.todo.db.PriorityOM;
import com.norvador.android.todo.db.ProjectOM;
import com.norvador.android.todo.db.RecursiveTaskOM;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.db.TemplateOM;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The type parameters mean the task takes no input, reports Long progress values that
 * onProgressUpdate turns into a percentage of mFileLen, and returns a Boolean that tells
 * onPostExecute whether the merge ran to the end.
 */
public class SyncDatabases extends AsyncTask<Void, Long, Boolean> {


    /**
     * The activity that created the task. It is the Context for the dialog, the toasts, the
     * content resolver and the preferences, and onPostExecute calls its finishAppCompatActivity()
     * on every exit path.
     */
    private DownloadFromDrive mContext;
    /**
     * The denominator for the progress percentage in onProgressUpdate.
     */
    private Long mFileLen;
    /**
     * Created and shown in the constructor, then dismissed and set to null in onPostExecute.
     */
    private ProgressDialog mDialog;
    /**
     * The Cancel button handler closes this stream when it is non-null; the close runs on the UI
     * thread.
     */
    private FileOutputStream mFos;
    /**
     * The text of the toast shown when the task ends canceled or with a false result. The Cancel
     * button sets it to "Canceled", and syncDatabases sets it to the file_doesnt_exists string
     * when the downloaded file is missing.
     */
    private String mErrorMsg;
    /**
     * Written on the UI thread by the Cancel button and read on the background thread at the top
     * of each row loop. Because it is volatile, the background thread sees the write without any
     * locking.
     */
    private volatile boolean mCanceled;

    /**
     * Builds and shows the dialog at once, so the constructor has to run on the UI thread, and the
     * dialog is visible before any background work starts.
     */
    public SyncDatabases(DownloadFromDrive context) {
        this.mContext = context;

        mDialog = new ProgressDialog(mContext);
        // With cancelable set to false, the back key cannot dismiss the dialog, so the Cancel
        // button below is the only way to stop the sync from the dialog.
        mDialog.setCancelable(false);
        mDialog.setMessage("Performing Sync");
        // Pressing the button also closes the dialog, but the background task keeps running until
        // its next check of mCanceled. At that point it returns false from whichever table pass it
        // is in.
        mDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCanceled = true;
                // onPostExecute checks mCanceled before it looks at the result, so this text is
                // the one shown whatever doInBackground returned.
                mErrorMsg = "Canceled";
                // Only an open stream is closed. An IOException from the close is printed and
                // otherwise ignored.
                if (mFos != null) {
                    try {
                        mFos.close();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }
        });
        Log.i("tag", "SyncDb Constructor");
        mDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... unused) {
        try {
            // Returns early without opening the downloaded file if Cancel was pressed before the
            // background thread started.
            if (mCanceled)
                return false;
            Log.i("Tag", "SyncDB Background started");
            // Any exception thrown during the merge is caught below and becomes a false result,
            // leaving mErrorMsg as it was. One example is a query that names a column the
            // downloaded file lacks.
            return syncDatabases();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {

        // Rounds to the nearest whole percent. For example, 512 of an mFileLen of 2048 gives
        // 512*100.0/2048 = 25.0, plus 0.5 is 25.5, which casts to 25. And 1023 of 2048 gives 49.95
        // + 0.5 = 50.45, which casts to 50. The 100.0 keeps the division in floating point, so
        // values below the total do not truncate to 0.
        mDialog.setProgress((int) ((progress[0] * 100.0 / mFileLen) + 0.5));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPostExecute(Boolean result) {

        // Any exception from isShowing or dismiss is swallowed, so the result handling below still
        // runs.
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Exception e) {

        }
        // Cancellation takes priority over the result. The toast shows mErrorMsg, and neither the
        // backup nor the upload is attempted.
        if (mCanceled) {
            showToast(mErrorMsg);
            mContext.finishAppCompatActivity();
            return;
        }
        Log.i("tag", "Sync Post Execute");
        // Only a merge that reached its end leads to the backup and upload steps.
        if (result) {
            // Exports the merged local database into the app data directory. A false return means
            // no backup was made, and the upload activity is not started.
            boolean backup = DBExportImport.exportDbToAppDataDirectory(mContext, false);
            if (backup) {
                Log.i("Tag", "Backup created");
                // UploadonGoogleDrive is started only when GDriveSync.fileExistsInSdCard returns
                // true. Otherwise a toast explains that the file is missing, and nothing is
                // uploaded.
                if (GDriveSync.fileExistsInSdCard(mContext)) {
                    final Intent intent = new Intent(mContext, UploadonGoogleDrive.class);
                    mContext.startActivity(intent);
                } else {
                    Toast.makeText(mContext, "File doesn't exist in sd card.", Toast.LENGTH_LONG).show();
                }
                // Reached on both sides of the file check, after startActivity has been issued in
                // the success case.
                mContext.finishAppCompatActivity();
            } else {
                showToast("Couldn't create a local file backup");
                mContext.finishAppCompatActivity();
            }
        } else {
            // With no cancel, a false result comes from one of two places. One is the missing-file
            // check in syncDatabases, which sets mErrorMsg. The other is an exception caught in
            // doInBackground, which leaves mErrorMsg unchanged.
            showToast(mErrorMsg);
            mContext.finishAppCompatActivity();
        }
    }

    /**
     * Every message uses Toast.LENGTH_LONG on mContext. This helper is called only from
     * onPostExecute, which runs on the UI thread.
     */
    private void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the background thread and returns true only after all eleven table passes finish. A
     * missing file or a cancel between rows returns false. Rows written before a cancel stay in
     * the provider, because each row goes through the content resolver as soon as it is processed.
     */
    private boolean syncDatabases() {
        if (mCanceled)
            return false;


        ContentResolver cr = mContext.getContentResolver();

        // The downloaded file is expected at the path DBExportImport gives for the app data
        // directory. If no file is there, nothing is opened and mErrorMsg gets the
        // file_doesnt_exists string.
        File dbFile = DBExportImport.getAppDataDirectoryDBFile(mContext);
        if (!dbFile.exists()) {
            mErrorMsg = mContext.getString(R.string.file_doesnt_exists);
            return false;
        }
        // Opened directly by path, separately from the app's provider. Downloaded rows are read
        // only through this handle, and every write, including the stubs the helpers create, goes
        // to the local provider through the content resolver.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

        // Only rows whose modified_date is at or after the stored last sync time are merged.
        // DateSerializer turns that stored long into the text used in the comparison.
        long date = Preferences.getLastSyncDate(mContext);
        DateSerializer ds = new DateSerializer(date);
        // The single quotes make the date an SQL string literal inside every where clause below.
        // Because the test is >=, a row stamped exactly at the last sync time is merged again.
        String lastSyncDate = "'" + ds.getStringDate() + "'";

        // Top-level labels come first, with a parent_label_id of 0, NULL or empty string all
        // counting as no parent. They have to exist locally before the child-label pass looks up
        // parents by name.
        String where = "modified_date >= " + lastSyncDate + " AND ( parent_label_id = 0 OR parent_label_id IS NULL OR parent_label_id = '' ) ";
        Log.i("Tag", "LastSync Date " + lastSyncDate);
        Cursor cur = db.query("labels", LABEL_PROJECTION, where, null, null, null, null);
        Log.i("Tag", "_____________Labels __________" + cur.getCount());
        // Holds the lookup result for the current row: a local _id to update, ID_FOR_NOT_FOUND_ROW
        // to insert, or ID_FOR_SKIP_ROW to keep the local row untouched.
        long ret = 0;
        for (int i = 0; i < cur.getCount(); i++) {
            if (mCanceled)
                return false;
            cur.moveToPosition(i);
            // Reset for each row, so that a result from the previous row never carries over to
            // this one.
            ret = ID_FOR_NOT_FOUND_ROW;
            Log.i("Tag", "_______________________");
            // A non-empty sync_id is matched exactly against local rows, and the two modified
            // dates then decide between update and skip.
            if (cur.getString(cur.getColumnIndex("sync_id")) != null && cur.getString(cur.getColumnIndex("sync_id")).length() > 0) {
                ret = getLocalDBColumnIdBySyncIdAndModifiedDate(LabelOM.CONTENT_URI, "sync_id", cur.getString(cur.getColumnIndex("sync_id")), cur.getString(cur.getColumnIndex("modified_date")), "modified_date");
            } else {
                Log.i("Tag", i + " : " + cur.getString(cur.getColumnIndex("name")) + " : " + cur.getString(cur.getColumnIndex("sync_id")));
            }
            // Fallback when the row has no sync_id or no local row carries it: match by name,
            // ignoring case, and create a local label holding only the name if none exists. The
            // new stub's _id then becomes ret, so the full values below go in as an update. ret
            // stays ID_FOR_NOT_FOUND_ROW only when the name is null, and then the full row is
            // inserted.
            if (ret == ID_FOR_NOT_FOUND_ROW) {
                ret = getLocalDBColumnIdByColumnValueAndModifiedDate(db, LabelOM.CONTENT_URI, "labels", "name", cur.getLong(cur.getColumnIndex("_id")), "is_deleted", cur.getString(cur.getColumnIndex("modified_date")), "modified_date");
            }
            if (ret != ID_FOR_SKIP_ROW) {
                Log.i("Tag", cur.getString(cur.getColumnIndex("name")) + ", " + cur.getString(cur.getColumnIndex("sync_id")));
                ContentValues vals = new ContentValues();
                vals.put("name", cur.getString(cur.getColumnIndex("name")));
                vals.put("color", cur.getString(cur.getColumnIndex("color")));
                // Every row in this pass is top-level, so the parent is stored as 0 whichever of
                // the three no-parent forms the downloaded row used.
                vals.put("parent_label_id", 0);
                vals.put("position", cur.getString(cur.getColumnIndex("position")));
                vals.put("description", cur.getString(cur.getColumnIndex("description")));
                // created_date is read as a long and reformatted by Utils.getSerializedDate.
                // modified_date and sync_id are copied as text unchanged, so later syncs compare
                // against exactly what was downloaded.
                vals.put("created_date", Utils.getSerializedDate(cur.getLong(cur.getColumnIndex("created_date"))));
                vals.put("is_deleted", cur.getString(cur.getColumnIndex("is_deleted")));
                vals.put("modified_date", cur.getString(cur.getColumnIndex("modified_date")));
                vals.put("sync_id", cur.getString(cur.getColumnIndex("sync_id")));
                // Insert when no local row matched. Otherwise overwrite the matched row, including
                // its sync_id and modified_date, with the downloaded values.
                if (ret == ID_FOR_NOT_FOUND_ROW) {
                    cr.insert(LabelOM.CONTENT_URI, vals);
                    Log.i("Tag", i + " : Inserted ");
                } else {
                    cr.update(ContentUris.withAppendedId(LabelOM.CONTENT_URI, ret), vals, null, null);
                    Log.i("Tag", i + " : Updated ");
                }
            }
        }
        try {
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        where = "modified_date >= " + lastSyncDate + " AND ( parent_label_id > 0 AND parent_label_id IS NOT NULL AND parent_label_id != '' ) ";
        // Child labels are those with a positive parent_label_id. Their parents were merged in the
        // previous pass, so mapping a parent by name finds the local copy rather than creating a
        // second one.
        Cursor curc = db.query("labels", LABEL_PROJECTION, where, null, null, null, null);
        Log.i("Tag", "_____________Child Labels __________" + curc.getCount());
        for (int i = 0; i < curc.getCount(); i++) {
            if (mCanceled)
                return false;
            Log.i("Tag", "_______________________");
            curc.moveToPosition(i);
            ret = ID_FOR_NOT_FOUND_ROW;
            if (curc.getString(curc.getColumnIndex("sync_id")) != null && curc.getString(curc.getColumnIndex("sync_id")).length() > 0) {
                ret = getLocalDBColumnIdBySyncIdAndModifiedDate(LabelOM.CONTENT_URI, "sync_id", curc.getString(curc.getColumnIndex("sync_id")), curc.getString(curc.getColumnIndex("modified_date")), "modified_date");
            } else {
                Log.i("Tag", i + " : " + curc.getString(curc.getColumnIndex("name")) + " : " + curc.getString(curc.getColumnIndex("sync_id")));
            }
            if (ret == ID_FOR_NOT_FOUND_ROW) {
                ret = getLocalDBColumnIdByColumnValueAndModifiedDate(db, LabelOM.CONTENT_URI, "labels", "name", curc.getLong(curc.getColumnIndex("_id")), "is_deleted", curc.getString(curc.getColumnIndex("modified_date")), "modified_date");
            }
            if (ret != ID_FOR_SKIP_ROW) {
                // parent_label_id is a row id in the downloaded file, not in the local provider.
                // The helper reads that row's name there and returns the local label with the same
                // name, creating one if needed. For example, a downloaded parent 7 named "Work"
                // and a local label "WORK" with _id 3 give parentId 3.
                long parentId = getLocalDBColumnIdByColumnValue(db, LabelOM.CONTENT_URI, "labels", "name", curc.getLong(curc.getColumnIndex("parent_label_id")), "is_deleted");
                Log.i("Tag", curc.getString(curc.getColumnIndex("name")) + ": ParentId " + parentId);
                // A child whose parent cannot be resolved or created is dropped from this sync
                // rather than stored as a top-level label.
                if (parentId == ID_FOR_SKIP_ROW || parentId == ID_FOR_NOT_FOUND_ROW) {
                    continue;
                }
                ContentValues vals = new ContentValues();

                vals.put("name", curc.getString(curc.getColumnIndex("name")));
                vals.put("color", curc.getString(curc.getColumnIndex("color")));
                // Stores the mapped local parent id, not the downloaded one.
                vals.put("parent_label_id", parentId);
                vals.put("position", curc.getString(curc.getColumnIndex("position")));
                vals.put("description", curc.getString(curc.getColumnIndex("description")));
                vals.put("created_date", Utils.getSerializedDate(curc.getLong(curc.getColumnIndex("created_date"))));
                vals.put("is_deleted", curc.getString(curc.getColumnIndex("is_deleted")));
                vals.put("modified_date", curc.getString(curc.getColumnIndex("modified_date")));
                vals.put("sync_id", curc.getString(curc.getColumnIndex("sync_id")));
                if (ret == ID_FOR_NOT_FOUND_ROW) {
                    cr.insert(LabelOM.CONTENT_URI, vals);
                } else {
                    cr.update(ContentUris.withAppendedId(LabelOM.CONTENT_URI, ret), vals, null, null);
                }
            }
        }
        try {
            curc.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        where = "modified_date >= " + lastSyncDate + " AND ( parent_project_id = 0 OR parent_project_id IS NULL OR parent_project_id = '' ) ";
        // Top-level projects use the same three no-parent forms as labels and the same matching
        // order: sync_id first, then case-insensitive name.
        Cursor curp = db.query("projects", PROJECT_PROJECTION, where, null, null, null, null);
        Log.i("Tag", "_____________Projects __________" + curp.getCount());
        for (int i = 0; i < curp.getCount(); i++) {
            if (mCanceled)
                return false;
            curp.moveToPosition(i);
            ret = ID_FOR_NOT_FOUND_ROW;
            if (curp.getString(curp.getColumnIndex("sync_id")) != null && curp.getString(curp.getColumnIndex("sync_id")).length() > 0) {
                ret = getLocalDBColumnIdBySyncIdAndModifiedDate(ProjectOM.CONTENT_URI, "sync_id", curp.getString(curp.getColumnIndex("sync_id")), curp.getString(curp.getColumnIndex("modified_date")), "modified_date");
            } else {
                Log.i("Tag", i + " : " + curp.getString(curp.getColumnIndex("name")) + " : " + curp.getString(curp.getColumnIndex("sync_id")));
            }
            if (ret == ID_FOR_NOT_FOUND_ROW) {
                ret = getLocalDBColumnIdByColumnValueAndModifiedDate(db, ProjectOM.CONTENT_URI, "projects", "name", curp.getLong(curp.getColumnIndex("_id")), "is_deleted", curp.getString(curp.getColumnIndex("modified_date")), "modified_date");
            }
            // The skip case ends the iteration with continue instead of wrapping the write in an
            // if as the label loops do; the effect is the same.
            if (ret == ID_FOR_SKIP_ROW) {
                continue;
            }
            ContentValues vals = new ContentValues();
            vals.put("name", curp.getString(curp.getColumnIndex("name")));
            vals.put("color", curp.getString(curp.getColumnIndex("color")));
            // Stored as 0 for every project in this pass.
            vals.put("parent_project_id", 0);
            vals.put("position", curp.getString(curp.getColumnIndex("position")));
            vals.put("description", curp.getString(curp.getColumnIndex("description")));
            vals.put("created_date", Utils.getSerializedDate(curp.getLong(curp.getColumnIndex("created_date"))));
            vals.put("is_deleted", curp.getString(curp.getColumnIndex("is_deleted")));
            vals.put("modified_date", curp.getString(curp.getColumnIndex("modified_date")));
            vals.put("sync_id", curp.getString(curp.getColumnIndex("sync_id")));
            if (ret == ID_FOR_NOT_FOUND_ROW) {
                cr.insert(ProjectOM.CONTENT_URI, vals);
            } else {
                cr.update(ContentUris.withAppendedId(ProjectOM.CONTENT_URI, ret), vals, null, null);
            }
        }
        try {
            curp.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        where = "modified_date >= " + lastSyncDate + " AND  parent_project_id > 0 ";
        // Child projects are the rows with a positive parent_project_id. This query reuses the
        // curc variable after the child-label cursor was closed.
        curc = db.query("projects", PROJECT_PROJECTION, where, null, null, null, null);
        Log.i("Tag", "_____________Child Projects __________" + curc.getCount());
        for (int i = 0; i < curc.getCount(); i++) {
            if (mCanceled)
                return false;
            curc.moveToPosition(i);
            ret = ID_FOR_NOT_FOUND_ROW;
            if (curc.getString(curc.getColumnIndex("sync_id")) != null && curc.getString(curc.getColumnIndex("sync_id")).length() > 0) {
                ret = getLocalDBColumnIdBySyncIdAndModifiedDate(ProjectOM.CONTENT_URI, "sync_id", curc.getString(curc.getColumnIndex("sync_id")), curc.getString(curc.getColumnIndex("modified_date")), "modified_date");
            } else {
                Log.i("Tag", i + " : " + curc.getString(curc.getColumnIndex("name")) + " : " + curc.getString(curc.getColumnIndex("sync_id")));
            }
            if (ret == ID_FOR_NOT_FOUND_ROW) {
                ret = getLocalDBColumnIdByColumnValueAndModifiedDate(db, ProjectOM.CONTENT_URI, "projects", "name", curc.getLong(curc.getColumnIndex("_id")), "is_deleted", curc.getString(curc.getColumnIndex("modified_date")), "modified_date");
            }

            if (ret == ID_FOR_SKIP_ROW) {
                continue;
            }

            ContentValues vals = new ContentValues();
            // The parent is mapped by name exactly as for child labels. If it cannot be resolved
            // or created, the project is skipped. vals is created before this check but is filled
            // only after it.
            long parentId = getLocalDBColumnIdByColumnValue(db, ProjectOM.CONTENT_URI, "projects", "name", curc.getLong(curc.getColumnIndex("parent_project_id")), "is_deleted");
            if (parentId == ID_FOR_SKIP_ROW || parentId == ID_FOR_NOT_FOUND_ROW) {
                continue;
            }
            vals.put("name", curc.getString(curc.getColumnIndex("name")));
            vals.put("color", curc.getString(curc.getColumnIndex("color")));
            vals.put("parent_project_id", parentId);
            vals.put("position", curc.getString(curc.getColumnIndex("position")));
            vals.put("description", curc.getString(curc.getColumnIndex("description")));
            vals.put("created_date", Utils.getSerializedDate(curc.getLong(curc.getColumnIndex("created_date"))));
            vals.put("is_deleted", curc.getString(curc.getColumnIndex("is_deleted")));
            vals.put("modified_date", curc.getString(curc.getColumnIndex("modified_date")));
            vals.put("sync_id", curc.getString(curc.getColumnIndex("sync_id")));
            if (ret == ID_FOR_NOT_FOUND_ROW) {
                cr.insert(ProjectOM.CONTENT_URI, vals);
            } else {
                cr.update(ContentUris.withAppendedId(ProjectOM.CONTENT_URI, ret), vals, null, null);
            }
        }
        try {
            curc.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        where = "modified_date >= " + lastSyncDate;
        // Priorities, like every later table, are selected by modified date alone, with no parent
        // split.
        Cursor curpr = db.query("priority", PRIORITY_PROJECTION, where, null, null, null, null);
        Log.i("Tag", "_____________Priorities __________" + curpr.getCount());
        for (int i = 0; i < curpr.getCount(); i++) {
            if (mCanceled)
                return false;
            curpr.moveToPosition(i);
            ret = ID_FOR_NOT_FOUND_ROW;
            Log.i("Tag", "_______________________");
            Log.i("Tag", curpr.getString(curpr.getColumnIndex("name")));
            if (curpr.getString(curpr.getColumnIndex("sync_id")) != null && curpr.getString(curpr.getColumnIndex("sync_id")).length() > 0) {
                ret = getLocalDBColumnIdBySyncIdAndModifiedDate(PriorityOM.CONTENT_URI, "sync_id", curpr.getString(curpr.getColumnIndex("sync_id")), curpr.getString(curpr.getColumnIndex("modified_date")), "modified_date");
            } else {
                Log.i("Tag", i + " : " + curpr.getString(curpr.getColumnIndex("name")) + " : " + curpr.getString(curpr.getColumnIndex("sync_id")));
            }
            if (ret == ID_FOR_NOT_FOUND_ROW) {
                // Name fallback for priorities, as for labels: either a name match or a newly
                // created stub yields an _id to update.
                ret = getLocalDBColumnIdByColumnValueAndModifiedDate(db, PriorityOM.CONTENT_URI, "priority", "name", curpr.getLong(curpr.getColumnIndex("_id")), "is_deleted", curpr.getString(curpr.getColumnIndex("modified_date")), "modified_date");
            }
            if (ret == ID_FOR_SKIP_ROW) {
                continue;
            }
            ContentValues vals = new ContentValues();
            // Priorities have no parent column, so only name, color, position, description, the
            // two dates, the deletion flag and sync_id are copied.
            vals.put("name", curpr.getString(curpr.getColumnIndex("name")));
            vals.put("color", curpr.getString(curpr.getColumnIndex("color")));
            vals.put("position", curpr.getString(curpr.getColumnIndex("position")));
            vals.put("description", curpr.getString(curpr.getColumnIndex("description")));
            vals.put("created_date", Utils.getSerializedDate(curpr.getLong(curpr.getColumnIndex("created_date"))));
            vals.put("is_deleted", curpr.getString(curpr.getColumnIndex("is_deleted")));
            vals.put("modified_date", curpr.getString(curpr.getColumnIndex("modified_date")));
            vals.put("sync_id", curpr.getString(curpr.getColumnIndex("sync_id")));
            if (ret == ID_FOR_NOT_FOUND_ROW) {
                cr.insert(PriorityOM.CONTENT_URI, vals);
                Log.i("Tag", "Inserted");
            } else {
                cr.update(ContentUris.withAppendedId(PriorityOM.CONTENT_URI, ret), vals, null, null);
                Log.i("Tag", "Updated ");
            }
        }
        try {
            curpr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        where = "modified_date >= " + lastSyncDate;
        // Contacts are matched by sync_id first, then by fname when that fails.
        Cursor curcn = db.query("contacts", CONTACT_PROJECTION, where, null, null, null, null);
        Log.i("Tag", "_____________Contacts __________" + curcn.getCount());
        for (int i = 0; i < curcn.getCount(); i++) {
            if (mCanceled)
                return false;
            Log.i("Tag", "_______________________");
            curcn.moveToPosition(i);
            ret = ID_FOR_NOT_FOUND_ROW;
            if (curcn.getString(curcn.getColumnIndex("sync_id")) != null && curcn.getString(curcn.getColumnIndex("sync_id")).length() > 0) {
                ret = getLocalDBColumnIdBySyncIdAndModifiedDate(ContactOM.CONTENT_URI, "sync_id", curcn.getString(curcn.getColumnIndex("sync_id")), curcn.getString(curcn.getColumnIndex("modified_date")), "modified_date");
            } else {
                Log.i("Tag", i + " : " + curcn.getString(curcn.getColumnIndex("fname")) + " : " + curcn.getString(curcn.getColumnIndex("sync_id")));
            }
            if (ret == ID_FOR_NOT_FOUND_ROW) {
                // Here fname plays the part that name plays in the other tables: a
                // case-insensitive match, or a stub contact that holds only fname.
                ret = getLocalDBColumnIdByColumnValueAndModifiedDate(db, ContactOM.CONTENT_URI, "contacts", "fname", curcn.getLong(curcn.getColumnIndex("_id")), "is_deleted", curcn.getString(curcn.getColumnIndex("modified_date")), "modified_date");
            }
            if (ret == ID_FOR_SKIP_ROW) {
                continue;
            }
            Log.i("Tag", curcn.getString(curcn.getColumnIndex("fname")) + ", " + curcn.getString(curcn.getColumnIndex("sync_id")));
            Log.i("Tag", lastSyncDate + ", " + curcn.getString(curcn.getColumnIndex("modified_date")));
            ContentValues vals = new ContentValues();
            // Of the columns in CONTACT_PROJECTION, only fname, contact, created_date, is_deleted,
            // modified_date and sync_id are written locally.
            vals.put("fname", curcn.getString(curcn.getColumnIndex("fname")));
            vals.put("contact", curcn.getString(curcn.getColumnIndex("contact")));
            vals.put("created_date", Utils.getSerializedDate(curcn.getLong(curcn.getColumnIndex("created_date"))));
            vals.put("is_deleted", curcn.getString(curcn.getColumnIndex("is_deleted")));
            vals.put("modified_date", curcn.getString(curcn.getColumnIndex("modified_date")));
            vals.put("sync_id", curcn.getString(curcn.getColumnIndex("sync_id")));
            if (ret == ID_FOR_NOT_FOUND_ROW) {
                cr.insert(ContactOM.CONTENT_URI, vals);
                Log.i("Tag", "Inserted");
            } else {
                cr.update(ContentUris.withAppendedId(ContactOM.CONTENT_URI, ret), vals, null, null);
                Log.i("Tag", "Updated");
            }
        }
        try {
            curcn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        where = "modified_date >= " + lastSyncDate;
        // Templates come after labels, projects, priorities and contacts because their four
        // references are mapped by name to rows that those passes have already merged.
        Cursor curtem = db.query("template", TEMPLATE_PROJECTION, where, null, null, null, null);
        Log.i("Tag", "_____________Templates __________" + curtem.getCount());
        for (int i = 0; i < curtem.getCount(); i++) {
            if (mCanceled)
                return false;
            curtem.moveToPosition(i);
            ret = ID_FOR_NOT_FOUND_ROW;
            // Templates are matched only by sync_id, with no name fallback. With an empty sync_id
            // or no local match, ret stays ID_FOR_NOT_FOUND_ROW and the template is inserted as a
            // new row.
            if (curtem.getString(curtem.getColumnIndex("sync_id")) != null && curtem.getString(curtem.getColumnIndex("sync_id")).length() > 0) {
                ret = getLocalDBColumnIdBySyncIdAndModifiedDate(TemplateOM.CONTENT_URI, "sync_id", curtem.getString(curtem.getColumnIndex("sync_id")), curtem.getString(curtem.getColumnIndex("modified_date")), "modified_date");
            }
            if (ret == ID_FOR_SKIP_ROW) {
                continue;
            }
            Log.i("Tag", "_______________________");
            ContentValues vals = new ContentValues();
            // Each reference is mapped through the referenced row's name, or fname for contacts. A
            // reference of 0 maps to 0, and a name with no local match creates that row locally.
            long labelId = getLocalDBColumnIdByColumnValue(db, LabelOM.CONTENT_URI, "labels", "name", curtem.getLong(curtem.getColumnIndex("label_id")), "is_deleted");
            long projectId = getLocalDBColumnIdByColumnValue(db, ProjectOM.CONTENT_URI, "projects", "name", curtem.getLong(curtem.getColumnIndex("project_id")), "is_deleted");
            long priorityId = getLocalDBColumnIdByColumnValue(db, PriorityOM.CONTENT_URI, "priority", "name", curtem.getLong(curtem.getColumnIndex("priority_id")), "is_deleted");
            long contactId = getLocalDBColumnIdByColumnValue(db, ContactOM.CONTENT_URI, "contacts", "fname", curtem.getLong(curtem.getColumnIndex("contact_id")), "is_deleted");
            // getLocalDBColumnIdByColumnValue returns ID_FOR_SKIP_ROW only when creating a stub
            // fails, so only that case drops the template.
            if (labelId == ID_FOR_SKIP_ROW || projectId == ID_FOR_SKIP_ROW || priorityId == ID_FOR_SKIP_ROW || contactId == ID_FOR_SKIP_ROW) {
                continue;
            }
            vals.put("title", curtem.getString(curtem.getColumnIndex("title")));
            vals.put("icon", curtem.getString(curtem.getColumnIndex("icon")));
            vals.put("status", curtem.getString(curtem.getColumnIndex("status")));
            vals.put("label_id", labelId);
            vals.put("project_id", projectId);
            vals.put("priority_id", priorityId);
            vals.put("contact_id", contactId);
            // The two date columns are read as longs and reformatted by Utils.getSerializedDate,
            // like created_date in the earlier passes.
            vals.put("task_date", Utils.getSerializedDate(curtem.getLong(curtem.getColumnIndex("task_date"))));
            vals.put("tags", curtem.getString(curtem.getColumnIndex("tags")));
            vals.put("description", curtem.getString(curtem.getColumnIndex("description")));
            vals.put("amount", curtem.getString(curtem.getColumnIndex("amount")));
            vals.put("quantity", curtem.getString(curtem.getColumnIndex("quantity")));
            vals.put("quantity_units", curtem.getString(curtem.getColumnIndex("quantity_units")));
            vals.put("is_starred", curtem.getString(curtem.getColumnIndex("is_starred")));
            vals.put("reminder_date", Utils.getSerializedDate(curtem.getLong(curtem.getColumnIndex("reminder_date"))));
            // Both image columns are copied as raw blobs.
            vals.put("image_one", curtem.getBlob(curtem.getColumnIndex("image_one")));
            vals.put("image_two", curtem.getBlob(curtem.getColumnIndex("image_two")));
            vals.put("location_name", curtem.getString(curtem.getColumnIndex("location_name")));
            vals.put("loc_lat", curtem.getString(curtem.getColumnIndex("loc_lat")));
            vals.put("loc_long", curtem.getString(curtem.getColumnIndex("loc_long")));
            vals.put("task_color", curtem.getString(curtem.getColumnIndex("task_color")));
            vals.put("position", curtem.getString(curtem.getColumnIndex("position")));
            vals.put("is_mark_deleted", curtem.getString(curtem.getColumnIndex("is_mark_deleted")));
            vals.put("modified_date", curtem.getString(curtem.getColumnIndex("modified_date")));
            vals.put("sync_id", curtem.getString(curtem.getColumnIndex("sync_id")));

            if (ret == ID_FOR_NOT_FOUND_ROW) {
                cr.insert(TemplateOM.CONTENT_URI, vals);
            } else {
                cr.update(ContentUris.withAppendedId(TemplateOM.CONTENT_URI, ret), vals, null, null);
            }
        }
        try {
            curtem.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        where = "modified_date >= " + lastSyncDate;
        // Recurring events merge before tasks, so that a task's recursive_id can be mapped by
        // sync_id to an event that already exists locally.
        Cursor curre = db.query("recursive_events", RECURSIVE_PROJECTION, where, null, null, null, null);
        Log.i("Tag", "_____________RecursiveTasks __________" + curre.getCount());
        for (int i = 0; i < curre.getCount(); i++) {
            if (mCanceled)
                return false;
            curre.moveToPosition(i);
            ret = ID_FOR_NOT_FOUND_ROW;
            // Uses the same sync_id-only matching as templates: rows without a sync_id are always
            // inserted.
            if (curre.getString(curre.getColumnIndex("sync_id")) != null && curre.getString(curre.getColumnIndex("sync_id")).length() > 0) {
                ret = getLocalDBColumnIdBySyncIdAndModifiedDate(RecursiveTaskOM.CONTENT_URI, "sync_id", curre.getString(curre.getColumnIndex("sync_id")), curre.getString(curre.getColumnIndex("modified_date")), "modified_date");
            }
            if (ret == ID_FOR_SKIP_ROW) {
                continue;
            }
            Log.i("Tag", "_______________________");
            ContentValues vals = new ContentValues();
            // Uses the same four name-based reference mappings as templates, with the same rule
            // that only a failed stub insert skips the row.
            long labelId = getLocalDBColumnIdByColumnValue(db, LabelOM.CONTENT_URI, "labels", "name", curre.getLong(curre.getColumnIndex("label_id")), "is_deleted");
            long projectId = getLocalDBColumnIdByColumnValue(db, ProjectOM.CONTENT_URI, "projects", "name", curre.getLong(curre.getColumnIndex("project_id")), "is_deleted");
            long priorityId = getLocalDBColumnIdByColumnValue(db, PriorityOM.CONTENT_URI, "priority", "name", curre.getLong(curre.getColumnIndex("priority_id")), "is_deleted");
            long contactId = getLocalDBColumnIdByColumnValue(db, ContactOM.CONTENT_URI, "contacts", "fname", curre.getLong(curre.getColumnIndex("contact_id")), "is_deleted");
            if (labelId == ID_FOR_SKIP_ROW || projectId == ID_FOR_SKIP_ROW || priorityId == ID_FOR_SKIP_ROW || contactId == ID_FOR_SKIP_ROW) {
                continue;
            }
            vals.put("title", curre.getString(curre.getColumnIndex("title")));
            vals.put("icon", curre.getString(curre.getColumnIndex("icon")));
            vals.put("status", curre.getString(curre.getColumnIndex("status")));
            vals.put("label_id", labelId);
            vals.put("project_id", projectId);
            vals.put("priority_id", priorityId);
            vals.put("contact_id", contactId);
            vals.put("task_date", Utils.getSerializedDate(curre.getLong(curre.getColumnIndex("task_date"))));
            vals.put("tags", curre.getString(curre.getColumnIndex("tags")));
            vals.put("description", curre.getString(curre.getColumnIndex("description")));
            vals.put("amount", curre.getString(curre.getColumnIndex("amount")));
            vals.put("quantity", curre.getString(curre.getColumnIndex("quantity")));
            vals.put("quantity_units", curre.getString(curre.getColumnIndex("quantity_units")));
            vals.put("is_starred", curre.getString(curre.getColumnIndex("is_starred")));
            vals.put("image_one", curre.getBlob(curre.getColumnIndex("image_one")));
            vals.put("image_two", curre.getBlob(curre.getColumnIndex("image_two")));
            vals.put("location_name", curre.getString(curre.getColumnIndex("location_name")));
            vals.put("loc_lat", curre.getString(curre.getColumnIndex("loc_lat")));
            vals.put("loc_long", curre.getString(curre.getColumnIndex("loc_long")));
            vals.put("reminder_date", curre.getInt(curre.getColumnIndex("reminder_date")));
            // recursive_type is copied as an int. rend_date and next_date are reformatted from
            // longs, like the dates in the other passes.
            vals.put("recursive_type", curre.getInt(curre.getColumnIndex("recursive_type")));
            vals.put("rend_date", Utils.getSerializedDate(curre.getLong(curre.getColumnIndex("rend_date"))));
            vals.put("next_date", Utils.getSerializedDate(curre.getLong(curre.getColumnIndex("next_date"))));
            vals.put("task_color", curre.getString(curre.getColumnIndex("task_color")));
            vals.put("position", curre.getString(curre.getColumnIndex("position")));
            vals.put("is_mark_deleted", curre.getString(curre.getColumnIndex("is_mark_deleted")));
            vals.put("modified_date", curre.getString(curre.getColumnIndex("modified_date")));
            vals.put("sync_id", curre.getString(curre.getColumnIndex("sync_id")));

            if (ret == ID_FOR_NOT_FOUND_ROW) {
                cr.insert(RecursiveTaskOM.CONTENT_URI, vals);
            } else {
                cr.update(ContentUris.withAppendedId(RecursiveTaskOM.CONTENT_URI, ret), vals, null, null);
            }
        }
        try {
            curre.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        where = "modified_date >= " + lastSyncDate + " AND ( parent_task_id = 0 OR parent_task_id IS NULL OR parent_task_id = '' ) ";
        // Top-level tasks come before subtasks, so that the subtask pass can find each parent
        // locally by its sync_id.
        Cursor curts = db.query("tasks", TASK_PROJECTION, where, null, null, null, null);
        Log.i("Tag", "_____________Tasks __________" + curts.getCount());
        // Declared outside the loop because the subtask pass below reuses them.
        long projectId, priorityId;
        for (int i = 0; i < curts.getCount(); i++) {
            if (mCanceled)
                return false;
            curts.moveToPosition(i);
            ret = ID_FOR_NOT_FOUND_ROW;
            // Uses the same sync_id-only matching as templates and recurring events.
            if (curts.getString(curts.getColumnIndex("sync_id")) != null && curts.getString(curts.getColumnIndex("sync_id")).length() > 0) {
                ret = getLocalDBColumnIdBySyncIdAndModifiedDate(TaskOM.CONTENT_URI, "sync_id", curts.getString(curts.getColumnIndex("sync_id")), curts.getString(curts.getColumnIndex("modified_date")), "modified_date");
            }
            if (ret == ID_FOR_SKIP_ROW) {
                continue;
            }
            Log.i("Tag", "_______________________");
            ContentValues vals = new ContentValues();
            long labelId = getLocalDBColumnIdByColumnValue(db, LabelOM.CONTENT_URI, "labels", "name", curts.getLong(curts.getColumnIndex("label_id")), "is_deleted");
            projectId = getLocalDBColumnIdByColumnValue(db, ProjectOM.CONTENT_URI, "projects", "name", curts.getLong(curts.getColumnIndex("project_id")), "is_deleted");
            priorityId = getLocalDBColumnIdByColumnValue(db, PriorityOM.CONTENT_URI, "priority", "name", curts.getLong(curts.getColumnIndex("priority_id")), "is_deleted");
            long contactId = getLocalDBColumnIdByColumnValue(db, ContactOM.CONTENT_URI, "contacts", "fname", curts.getLong(curts.getColumnIndex("contact_id")), "is_deleted");
            // recursive_id is mapped through the event's sync_id, not its name. The helper reads
            // the sync_id of downloaded event row recursive_id and returns the local event with
            // that sync_id; a reference of 0 stays 0.
            long recursiveId = getLocalDBColumnIdBySyncId(db, RecursiveTaskOM.CONTENT_URI, "recursive_events", "sync_id", curts.getLong(curts.getColumnIndex("recursive_id")));
            // getLocalDBColumnIdBySyncId never returns ID_FOR_SKIP_ROW, so recursiveId is left out
            // of this check.
            if (labelId == ID_FOR_SKIP_ROW || projectId == ID_FOR_SKIP_ROW || priorityId == ID_FOR_SKIP_ROW || contactId == ID_FOR_SKIP_ROW) {
                continue;
            }
            vals.put("title", curts.getString(curts.getColumnIndex("title")));
            // Forced to 0 for every task in this pass.
            vals.put("parent_task_id", 0);
            vals.put("recursive_id", recursiveId);
            vals.put("icon", curts.getString(curts.getColumnIndex("icon")));
            vals.put("status", curts.getString(curts.getColumnIndex("status")));
            vals.put("label_id", labelId);
            vals.put("project_id", projectId);
            vals.put("priority_id", priorityId);
            vals.put("contact_id", contactId);
            vals.put("task_date", Utils.getSerializedDate(curts.getLong(curts.getColumnIndex("task_date"))));
            vals.put("tags", curts.getString(curts.getColumnIndex("tags")));
            vals.put("description", curts.getString(curts.getColumnIndex("description")));
            vals.put("amount", curts.getString(curts.getColumnIndex("amount")));
            vals.put("quantity", curts.getString(curts.getColumnIndex("quantity")));
            vals.put("quantity_units", curts.getString(curts.getColumnIndex("quantity_units")));
            vals.put("is_starred", curts.getString(curts.getColumnIndex("is_starred")));
            vals.put("reminder_date", Utils.getSerializedDate(curts.getLong(curts.getColumnIndex("reminder_date"))));
            vals.put("image_one", curts.getBlob(curts.getColumnIndex("image_one")));
            vals.put("image_two", curts.getBlob(curts.getColumnIndex("image_two")));
            vals.put("location_name", curts.getString(curts.getColumnIndex("location_name")));
            vals.put("loc_lat", curts.getString(curts.getColumnIndex("loc_lat")));
            vals.put("loc_long", curts.getString(curts.getColumnIndex("loc_long")));
            vals.put("task_color", curts.getString(curts.getColumnIndex("task_color")));
            vals.put("position", curts.getString(curts.getColumnIndex("position")));
            vals.put("is_mark_deleted", curts.getString(curts.getColumnIndex("is_mark_deleted")));
            vals.put("modified_date", curts.getString(curts.getColumnIndex("modified_date")));
            vals.put("sync_id", curts.getString(curts.getColumnIndex("sync_id")));
            if (ret == ID_FOR_NOT_FOUND_ROW) {
                cr.insert(TaskOM.CONTENT_URI, vals);
            } else {
                cr.update(ContentUris.withAppendedId(TaskOM.CONTENT_URI, ret), vals, null, null);
            }

        }
        try {
            curts.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        where = "modified_date >= " + lastSyncDate + " AND ( parent_task_id > 0 ) ";
        // Subtasks are the tasks with a positive parent_task_id. This query reuses the curc
        // variable once more.
        curc = db.query("tasks", TASK_PROJECTION, where, null, null, null, null);
        Log.i("Tag", "_____________Tasks __________" + curc.getCount());
        for (int i = 0; i < curc.getCount(); i++) {
            if (mCanceled)
                return false;
            curc.moveToPosition(i);
            ret = ID_FOR_NOT_FOUND_ROW;
            if (curc.getString(curc.getColumnIndex("sync_id")) != null && curc.getString(curc.getColumnIndex("sync_id")).length() > 0) {
                ret = getLocalDBColumnIdBySyncIdAndModifiedDate(TaskOM.CONTENT_URI, "sync_id", curc.getString(curc.getColumnIndex("sync_id")), curc.getString(curc.getColumnIndex("modified_date")), "modified_date");
            }
            if (ret == ID_FOR_SKIP_ROW) {
                continue;
            }
            Log.i("Tag", "_______________________");
            ContentValues vals = new ContentValues();
            long labelId = getLocalDBColumnIdByColumnValue(db, LabelOM.CONTENT_URI, "labels", "name", curc.getLong(curc.getColumnIndex("label_id")), "is_deleted");
            projectId = getLocalDBColumnIdByColumnValue(db, ProjectOM.CONTENT_URI, "projects", "name", curc.getLong(curc.getColumnIndex("project_id")), "is_deleted");
            priorityId = getLocalDBColumnIdByColumnValue(db, PriorityOM.CONTENT_URI, "priority", "name", curc.getLong(curc.getColumnIndex("priority_id")), "is_deleted");
            long contactId = getLocalDBColumnIdByColumnValue(db, ContactOM.CONTENT_URI, "contacts", "fname", curc.getLong(curc.getColumnIndex("contact_id")), "is_deleted");
            long recursiveId = getLocalDBColumnIdBySyncId(db, RecursiveTaskOM.CONTENT_URI, "recursive_events", "sync_id", curc.getLong(curc.getColumnIndex("recursive_id")));
            // The parent's sync_id is read from downloaded row parent_task_id and matched locally,
            // which works because the top-level pass above has already merged the parents. For
            // example, a subtask with parent_task_id 12, whose row 12 has sync_id S, gets the
            // local _id of the task with sync_id S.
            long parentTaskId = getLocalDBColumnIdBySyncId(db, TaskOM.CONTENT_URI, "tasks", "sync_id", curc.getLong(curc.getColumnIndex("parent_task_id")));
            // recursiveId is not checked here, so the four name-mapped references and a parent task
            // that is not found locally are what can drop a subtask.
            if (labelId == ID_FOR_SKIP_ROW || projectId == ID_FOR_SKIP_ROW || priorityId == ID_FOR_SKIP_ROW || contactId == ID_FOR_SKIP_ROW || parentTaskId == ID_FOR_NOT_FOUND_ROW) {
                continue;
            }
            vals.put("title", curc.getString(curc.getColumnIndex("title")));
            vals.put("parent_task_id", parentTaskId);
            vals.put("recursive_id", recursiveId);
            vals.put("icon", curc.getString(curc.getColumnIndex("icon")));
            vals.put("status", curc.getString(curc.getColumnIndex("status")));
            vals.put("label_id", labelId);
            vals.put("project_id", projectId);
            vals.put("priority_id", priorityId);
            vals.put("contact_id", contactId);
            vals.put("task_date", Utils.getSerializedDate(curc.getLong(curc.getColumnIndex("task_date"))));
            vals.put("tags", curc.getString(curc.getColumnIndex("tags")));
            vals.put("description", curc.getString(curc.getColumnIndex("description")));
            vals.put("amount", curc.getString(curc.getColumnIndex("amount")));
            vals.put("quantity", curc.getString(curc.getColumnIndex("quantity")));
            vals.put("quantity_units", curc.getString(curc.getColumnIndex("quantity_units")));
            vals.put("is_starred", curc.getString(curc.getColumnIndex("is_starred")));
            vals.put("reminder_date", Utils.getSerializedDate(curc.getLong(curc.getColumnIndex("reminder_date"))));
            vals.put("image_one", curc.getBlob(curc.getColumnIndex("image_one")));
            vals.put("image_two", curc.getBlob(curc.getColumnIndex("image_two")));
            vals.put("location_name", curc.getString(curc.getColumnIndex("location_name")));
            vals.put("loc_lat", curc.getString(curc.getColumnIndex("loc_lat")));
            vals.put("loc_long", curc.getString(curc.getColumnIndex("loc_long")));
            vals.put("task_color", curc.getString(curc.getColumnIndex("task_color")));
            vals.put("position", curc.getString(curc.getColumnIndex("position")));
            vals.put("is_mark_deleted", curc.getString(curc.getColumnIndex("is_mark_deleted")));
            vals.put("modified_date", curc.getString(curc.getColumnIndex("modified_date")));
            vals.put("sync_id", curc.getString(curc.getColumnIndex("sync_id")));
            if (ret == ID_FOR_NOT_FOUND_ROW) {
                cr.insert(TaskOM.CONTENT_URI, vals);
            } else {
                cr.update(ContentUris.withAppendedId(TaskOM.CONTENT_URI, ret), vals, null, null);
            }
        }
        try {
            curc.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        where = "modified_date >= " + lastSyncDate;
        // Comments merge last because their task_id is mapped by sync_id to tasks from both task
        // passes.
        curc = db.query("task_comments", COMMENT_PROJECTION, where, null, null, null, null);
        Log.i("Tag", "_____________Comments __________" + curc.getCount());
        for (int i = 0; i < curc.getCount(); i++) {
            if (mCanceled)
                return false;
            curc.moveToPosition(i);
            ret = ID_FOR_NOT_FOUND_ROW;
            // Uses sync_id-only matching, as for tasks.
            if (curc.getString(curc.getColumnIndex("sync_id")) != null && curc.getString(curc.getColumnIndex("sync_id")).length() > 0) {
                ret = getLocalDBColumnIdBySyncIdAndModifiedDate(CommentOM.CONTENT_URI, "sync_id", curc.getString(curc.getColumnIndex("sync_id")), curc.getString(curc.getColumnIndex("modified_date")), "modified_date");
            }
            if (ret == ID_FOR_SKIP_ROW) {
                continue;
            }
            Log.i("Tag", "_______________________");
            ContentValues vals = new ContentValues();
            // taskId becomes 0 when the comment had no task, or ID_FOR_NOT_FOUND_ROW when the
            // task's sync id is unknown locally. The comment is stored in both cases.
            long taskId = getLocalDBColumnIdBySyncId(db, TaskOM.CONTENT_URI, "tasks", "sync_id", curc.getLong(curc.getColumnIndex("task_id")));
            vals.put("task_id", taskId);
            vals.put("comment", curc.getString(curc.getColumnIndex("comment")));
            vals.put("comment_date", Utils.getSerializedDate(curc.getLong(curc.getColumnIndex("comment_date"))));
            vals.put("image_one", curc.getBlob(curc.getColumnIndex("image_one")));
            vals.put("position", curc.getString(curc.getColumnIndex("position")));
            vals.put("is_deleted", curc.getString(curc.getColumnIndex("is_deleted")));
            vals.put("modified_date", curc.getString(curc.getColumnIndex("modified_date")));
            vals.put("sync_id", curc.getString(curc.getColumnIndex("sync_id")));
            if (ret == ID_FOR_NOT_FOUND_ROW) {
                cr.insert(CommentOM.CONTENT_URI, vals);
            } else {
                cr.update(ContentUris.withAppendedId(CommentOM.CONTENT_URI, ret), vals, null, null);
            }
        }
        try {
            curc.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        // Reached only when no pass was canceled. A true result tells onPostExecute to make the
        // backup and start the upload.
        return true;
    }

    /**
     * Lookup results:
     * -2 : no matching local row exists, the row gets inserted
     * -1 : the local row is newer (or could not be created), the row gets skipped
     * others : _id of the matching local row
     */
    static long ID_FOR_NOT_FOUND_ROW = -2;
    static long ID_FOR_SKIP_ROW = -1;

    /**
     * Finds the local row whose main_idx_name equals main_idx_val and compares its idx_name value
     * with modified_date by character order, not by parsed time. It returns that row's _id when
     * the downloaded date sorts equal or later, ID_FOR_SKIP_ROW when the local date sorts later,
     * and ID_FOR_NOT_FOUND_ROW when no local row matches. If several rows match, only the first is
     * used.
     */
    long getLocalDBColumnIdBySyncIdAndModifiedDate(Uri uri, String main_idx_name, String main_idx_val, String modified_date, String idx_name) {
        long retval = ID_FOR_NOT_FOUND_ROW;
        String[] projection = new String[]{
                "_id", main_idx_name, idx_name
        };

        String where = main_idx_name + " = ?";
        // The sync id is passed as a selection argument through the content resolver, not spliced
        // into the where text.
        Cursor cur = mContext.getContentResolver().query(uri, projection, where, new String[]{String.valueOf(main_idx_val)}, null);
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            Log.i("Tag", "LocalIDBySyncId :" + modified_date + " - " + cur.getString(cur.getColumnIndex(idx_name)));
            // When the two dates are identical, compareTo returns 0, the local _id is returned and
            // the row is overwritten. A local date that sorts after the downloaded one gives
            // ID_FOR_SKIP_ROW, so the local edit is kept.
            if (modified_date.compareTo(cur.getString(cur.getColumnIndex(idx_name))) >= 0) {
                retval = cur.getLong(cur.getColumnIndex("_id"));
            } else {
                retval = ID_FOR_SKIP_ROW;
            }
        }
        try {
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("Tag", " LocalIDBySyncId Returning : " + retval);
        return retval;
    }

    // Maps a row of the downloaded DB to the local row with the same value (case-insensitive), creating it if missing.
    long getLocalDBColumnIdByColumnValue(SQLiteDatabase db, Uri uri, String tablename, String col_name, long _id, String is_markdeleted) {
        // A reference of 0 means no reference and maps to 0 without running any query.
        if (_id == 0) {
            return 0;
        }
        long retval = ID_FOR_NOT_FOUND_ROW;
        String val = null;
        String[] projection = new String[]{
                "_id", col_name
        };
        // Reads the referenced row from the downloaded file by its numeric _id. If no such row
        // exists, val stays null.
        Cursor c = db.query(tablename, projection, "_id = " + _id, null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            val = c.getString(c.getColumnIndex(col_name));
        }
        try {
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // UPPER on both sides makes the match ignore letter case for the characters that SQLite's
        // built-in upper() folds, which by default are ASCII letters only.
        String where = "UPPER(" + col_name + ") = UPPER(?)";
        Log.i("Tag", "Where: " + where);
        // String.valueOf(val) yields the text "null" when val is null, so in that case the query
        // looks for a local value spelled null.
        c = mContext.getContentResolver().query(uri, projection, where, new String[]{String.valueOf(val)}, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            retval = c.getLong(c.getColumnIndex("_id"));
        }
        try {
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no local match, a row holding only the looked-up column is created. When val is
        // null, nothing is created and ID_FOR_NOT_FOUND_ROW is returned.
        if (retval == ID_FOR_NOT_FOUND_ROW) {
            if (val != null) {
                Log.i("Tag", "LocalIDByVal: " + col_name + " = " + val);

                ContentValues vals = new ContentValues();
                vals.put(col_name, val);
                Uri url = mContext.getContentResolver().insert(uri, vals);

                try {
                    // The new _id is taken from the second path segment of the Uri that insert
                    // returned; for a Uri with path segments [x, 42] this gives 42. A null Uri or
                    // a non-numeric segment throws, and that turns into ID_FOR_SKIP_ROW.
                    retval = Long.parseLong(url.getPathSegments().get(1).trim());
                } catch (Exception e) {
                    e.printStackTrace();
                    retval = ID_FOR_SKIP_ROW;
                }
            }
        }
        Log.i("Tag", "LocalIDByVal returning :" + retval + " for val:" + val);
        return retval;
    }

    // Like getLocalDBColumnIdByColumnValue, but skips the row when the matching local row is newer.
    long getLocalDBColumnIdByColumnValueAndModifiedDate(SQLiteDatabase db, Uri uri, String tablename, String col_name, long _id, String is_markdeleted, String modified_date, String idx_name) {
        // Uses the same 0 shortcut and the same name lookup as getLocalDBColumnIdByColumnValue.
        // idx_name is also projected so that the local modified date can be compared.
        if (_id == 0) {
            return 0;
        }
        long retval = ID_FOR_NOT_FOUND_ROW;
        String val = null;
        String[] projection = new String[]{
                "_id", col_name, idx_name
        };
        Cursor c = db.query(tablename, projection, "_id = " + _id, null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            val = c.getString(c.getColumnIndex(col_name));
        }
        try {
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String where = "UPPER(" + col_name + ") = UPPER(?)";
        c = mContext.getContentResolver().query(uri, projection, where, new String[]{String.valueOf(val)}, null);
        if (c.getCount() > 0) {
            c.moveToFirst();

            Log.i("Tag", "IdByColValAndModDate : " + modified_date + " - " + c.getString(c.getColumnIndex(idx_name)));

            // A local row with no modified date is always taken for update.
            if (c.getString(c.getColumnIndex(idx_name)) == null) {
                retval = c.getLong(c.getColumnIndex("_id"));
            } else if (modified_date.compareTo(c.getString(c.getColumnIndex(idx_name))) >= 0) {
                retval = c.getLong(c.getColumnIndex("_id"));
            } else {
                retval = ID_FOR_SKIP_ROW;
            }
        }
        try {
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When a stub is created, its _id is returned, and the caller then writes the full
        // downloaded row into it as an update.
        if (retval == ID_FOR_NOT_FOUND_ROW) {
            if (val != null) {
                Log.i("Tag", "Inserted");
                ContentValues vals = new ContentValues();
                vals.put(col_name, val);
                Uri url = mContext.getContentResolver().insert(uri, vals);

                try {
                    retval = Long.parseLong(url.getPathSegments().get(1).trim());
                } catch (Exception e) {
                    e.printStackTrace();
                    retval = ID_FOR_SKIP_ROW;
                }
            }
        }
        Log.i("Tag", "IdByColValAndModDate returing - " + retval);
        return retval;
    }


    // Maps a row id of the downloaded DB to the local row id that has the same sync id.
    long getLocalDBColumnIdBySyncId(SQLiteDatabase db, Uri uri, String tablename, String col_name, long _id) {
        // A reference of 0 maps to 0. Unlike the name-based helpers, this one never creates a
        // local row and never returns ID_FOR_SKIP_ROW: a sync id with no local match gives
        // ID_FOR_NOT_FOUND_ROW.
        if (_id == 0) {
            return 0;
        }
        long retval = ID_FOR_NOT_FOUND_ROW;
        String val = null;
        String[] projection = new String[]{
                "_id", col_name
        };
        Cursor c = db.query(tablename, projection, "_id = " + _id, null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            val = c.getString(c.getColumnIndex(col_name));
        }
        try {
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("Tag", "ColumnIdBySyncId2 returing - " + col_name + " = '" + val + "'");

        // Plain equality, without the UPPER folding that the name-based helpers apply.
        String where = col_name + " = ?";
        c = mContext.getContentResolver().query(uri, projection, where, new String[]{String.valueOf(val)}, null);
        if (c.getCount() > 0) {
            c.moveToFirst();

            retval = c.getLong(c.getColumnIndex("_id"));
        }
        try {
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("Tag", "ColumnIdBySyncId2 returing - " + retval);
        return retval;
    }

    /**
     * The columns read from the downloaded recursive_events table. Each name has to exist there,
     * or the query throws, and doInBackground turns that into a false result.
     */
    public static final String[] RECURSIVE_PROJECTION = new String[]{
            "_id",
            "title",
            "parent_task_id",
            "icon",
            "status",
            "label_id",
            "priority_id",
            "project_id",
            "task_date",
            "tags",
            "description",
            "amount",
            "quantity",
            "quantity_units",
            "is_starred",
            "image_one",
            "image_two",
            "location_name",
            "loc_lat",
            "loc_long",
            "contact_id",
            "reminder_date",
            "recursive_type",
            "rend_date",
            "next_date",
            "position",
            "task_color",
            "created_date",
            "is_mark_deleted",
            "modified_date",
            "sync_id"
    };

    /**
     * The columns read from the downloaded template table. As with every projection here, a column
     * missing from the file makes the query throw.
     */
    public static final String[] TEMPLATE_PROJECTION = new String[]{
            "_id",
            "title",
            "icon",
            "status",
            "label_id",
            "priority_id",
            "project_id",
            "task_date",
            "tags",
            "description",
            "amount",
            "quantity",
            "quantity_units",
            "is_starred",
            "reminder_date",
            "image_one",
            "image_two",
            "location_name",
            "loc_lat",
            "loc_long",
            "contact_id",
            "position",
            "task_color",
            "created_date",
            "is_mark_deleted",
            "modified_date",
            "sync_id"
    };


    /**
     * The columns read from the downloaded contacts table. The contacts pass writes only part of
     * them into the local provider.
     */
    public static final String[] CONTACT_PROJECTION = new String[]{
            "_id",
            "fname",
            "lname",
            "name_prefix",
            "name_suffex",
            "mname",
            "nick_name",
            "pic",
            "note",
            "contact",
            "emails",
            "contact_ref",
            "created_date",
            "color",
            "is_deleted",
            "modified_date",
            "sync_id"
    };

    /**
     * The columns read from the downloaded priority table. Every one of them except _id is copied
     * by the priorities pass.
     */
    public static final String[] PRIORITY_PROJECTION = new String[]{
            "_id",
            "name",
            "description",
            "color",
            "position",
            "created_date",
            "is_deleted",
            "modified_date",
            "sync_id"
    };


    /**
     * The columns read from the downloaded labels table. The same projection serves both the
     * top-level and the child label passes.
     */
    public static final String[] LABEL_PROJECTION = new String[]{
            "_id",
            "name",
            "description",
            "color",
            "parent_label_id",
            "position",
            "created_date",
            "is_deleted",
            "modified_date",
            "sync_id"
    };

    /**
     * The columns read from the downloaded projects table. It is shared by the top-level and child
     * project passes.
     */
    public static final String[] PROJECT_PROJECTION = new String[]{
            "_id",
            "name",
            "description",
            "color",
            "parent_project_id",
            "position",
            "created_date",
            "is_deleted",
            "modified_date",
            "sync_id"
    };

    /**
     * The columns read from the downloaded tasks table. It is shared by the top-level and subtask
     * passes, and parent_task_id and recursive_id hold downloaded row ids that are mapped by
     * sync_id.
     */
    public static final String[] TASK_PROJECTION = new String[]{
            "_id",
            "title",
            "parent_task_id",
            "recursive_id",
            "icon",
            "status",
            "label_id",
            "priority_id",
            "project_id",
            "task_date",
            "tags",
            "description",
            "amount",
            "quantity",
            "quantity_units",
            "is_starred",
            "image_one",
            "image_two",
            "reminder_date",
            "snooze_date",
            "location_name",
            "loc_lat",
            "loc_long",
            "contact_id",
            "position",
            "task_color",
            "created_date",
            "is_mark_deleted",
            "modified_date",
            "sync_id"
    };

    /**
     * The columns read from the downloaded task_comments table. task_id holds a downloaded task
     * row id that is mapped to a local task by sync_id.
     */
    public static final String[] COMMENT_PROJECTION = new String[]{
            "_id",
            "task_id",
            "comment",
            "comment_date",
            "image_one",
            "position",
            "created_date",
            "is_deleted",
            "modified_date",
            "sync_id"
    };
}
