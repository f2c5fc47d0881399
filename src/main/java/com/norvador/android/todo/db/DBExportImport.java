package com.norvador.android.todo.db;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norvador.android.todo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DBExportImport {

	/**
	 * This is the name passed to context.getDatabasePath to locate the live database in every
	 * export and restore below.
	 */
	public static final String DATABASE_NAME = "qtodo.db";

	/**
	 * checkDbIsValid queries this table, so a file without a tasks table fails validation.
	 */
	public static final String DATABASE_TABLE = "tasks";

	public static final String APP_NAME = "ToDo";

	public static final String PACKAGE_NAME = "com.norvador.android.todo";

	public static final String TAG = DBExportImport.class.getName();

	public static final File BACKUP_DIRECTORY = new File(
			Environment.getExternalStorageDirectory(), APP_NAME);
	
	public static final String DB_FILE_NAME_ON_SD = APP_NAME + ".bak";
	
	public static final File DB_FILE_ON_SD = new File(BACKUP_DIRECTORY,
										   DB_FILE_NAME_ON_SD);
	
	/**
	 * The database's path for the device's first user. Backup, restore and the Drive copy use
	 * context.getDatabasePath, where the database is for every user.
	 */
	public static final File DATA_DIRECTORY_DATABASE = new File(
			Environment.getDataDirectory() + "/data/" + PACKAGE_NAME
			+ "/databases/" + DATABASE_NAME);
	
	/**
	 * Returns true only when the copy finishes. It returns false, with a toast, when storage is
	 * not mounted or copying throws IOException. showMessage controls only the success toast; the
	 * failure toasts always appear.
	 */
	public static boolean exportDb(final Context context, boolean showMessage) {

		if (!SdIsPresent()) {
			Toast.makeText(context, R.string.no_sd_card, Toast.LENGTH_LONG)
					.show();
			return false;
		}

		final File liveDb = context.getDatabasePath(DATABASE_NAME);
		final File backupDb = DB_FILE_ON_SD;

		// The result of mkdirs is not checked. If the folder cannot be made, createNewFile below
		// throws IOException and the method returns false.
		if (!BACKUP_DIRECTORY.exists()) {

			BACKUP_DIRECTORY.mkdirs();
		}

		try {
			// createNewFile returns false when the file already exists. The old contents are still
			// replaced, because copyFile opens the file with FileOutputStream, which truncates it.
			backupDb.createNewFile();
			copyFile(liveDb, backupDb);
			if (showMessage) {
				Toast.makeText(context, R.string.backup_success,
						Toast.LENGTH_LONG).show();
			}

			return true;

		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.backup_error, Toast.LENGTH_LONG)
					.show();
		}
		return false;

	}

	/**
	 * Returns true as soon as the confirmation dialog is shown, not when the data is restored. The
	 * copy runs later in the yes handler, which reports its own toast. Returns false with a toast
	 * when storage is not mounted, no backup exists, or checkDbIsValid rejects the backup.
	 */
	public static boolean restoreDb(final Context context) {

		if (!SdIsPresent()) {
			Toast.makeText(context, R.string.no_sd_card, Toast.LENGTH_LONG)
					.show();
			return false;
		}

		final File liveDb = context.getDatabasePath(DATABASE_NAME);
		final File backupDb = DB_FILE_ON_SD;

		if (!backupDb.exists()) {
			Toast.makeText(context, R.string.no_restore_file, Toast.LENGTH_LONG)
					.show();

			return false;
		}

		if (!checkDbIsValid(backupDb, context)) {
			// If control comes here it means that the database is corrupted.
			return false;
		}

		// The four views are cast from findViewById and used without null checks, so
		// R.layout.dialog must contain all four ids.
		final Dialog dialog = new Dialog(context, R.style.Default_Popup);
		dialog.setContentView(R.layout.dialog);
		dialog.setCancelable(true);
		Resources resources = context.getResources();

		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView message = (TextView) dialog
				.findViewById(R.id.tvmessagedialogtext);
		Button yes = (Button) dialog.findViewById(R.id.bmessageDialogYes);
		Button no = (Button) dialog.findViewById(R.id.bmessageDialogNo);

		title.setText(R.string.restore_title);
		message.setText(resources.getString(R.string.restore_alert));
		yes.setText(resources.getString(R.string.yes));
		no.setText(resources.getString(R.string.no));
		yes.setBackgroundResource(R.drawable.apptheme_btn_default_holo_light);
		yes.setTextColor(Color.WHITE);
		no.setTextColor(resources.getColor(R.color.text_color));

		// This runs after restoreDb has already returned, and it overwrites the live database file
		// in place with the backup's bytes.
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				dialog.dismiss();
				try {
					liveDb.createNewFile();
					copyFile(backupDb, liveDb);
					Toast.makeText(context, R.string.restore_success,
							Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Toast.makeText(context, R.string.restore_error,
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}

		});

		// Set No Option

		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

		return true;
	}

	/**
	 * Opens the file read-only and runs a distinct query on the tasks table, so true means SQLite
	 * could open the file and the table exists. Every failure path logs, shows the no_restore_file
	 * toast and returns false.
	 */
	public static boolean checkDbIsValid(final File file, final Context context) {

		try {
			final SQLiteDatabase db = SQLiteDatabase.openDatabase(
					file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			try {
				final Cursor cursor = db.query(true, DATABASE_TABLE, null, null,
						null, null, null, null, null);
				// The cursor is only closed and never read; running the query is the check itself.
				cursor.close();
			} finally {
				// Closes the database even when the query throws, before the outer catch blocks
				// handle the error.
				db.close();
			}
			return true;
		} catch (final IllegalArgumentException iae) {
			Log.d(TAG, "Database valid but not the right type");
			Toast.makeText(context, R.string.no_restore_file, Toast.LENGTH_LONG)
					.show();
			iae.printStackTrace();
			return false;
		} catch (final SQLiteException sle) {
			Log.d(TAG, "Database file is invalid.");
			Toast.makeText(context, R.string.no_restore_file, Toast.LENGTH_LONG)
					.show();
			sle.printStackTrace();
			return false;
		} catch (Exception e) {
			Log.d(TAG, "checkDbIsValid encountered an exception");
			Toast.makeText(context, R.string.no_restore_file, Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies src into dst with a single FileChannel.transferTo call, starting at position 0 and
	 * using src's size as the count. dst's previous contents are dropped because FileOutputStream
	 * truncates it on open. IOException reaches the caller after both channels are closed in
	 * finally.
	 */
	public static void copyFile(final File src, final File dst)
			throws IOException {
		final FileInputStream inputStream = new FileInputStream(src);
		final FileOutputStream outputStream = new FileOutputStream(dst);
		final FileChannel inChannel = inputStream.getChannel();
		final FileChannel outChannel = outputStream.getChannel();
		try {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (final IOException ioe) {
			throw ioe;
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}

	/**
	 * True only for MEDIA_MOUNTED, which is a read-write mount; a read-only mount has a different
	 * state and counts as absent.
	 */
	public static boolean SdIsPresent() {

		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static File getAppDataDirectoryDBFile(Context context) {

		File externalFilesDir = context.getExternalFilesDir(null);

		return new File(externalFilesDir.getPath() + File.separator
				+ DB_FILE_NAME_ON_SD);
	}

	/**
	 * Copies the live database to getAppDataDirectoryDBFile. Returns false with a toast when
	 * storage is not mounted or copying throws, and true otherwise.
	 */
	public static boolean exportDbToAppDataDirectory(Context context,
			boolean showMessage) {

		if (!SdIsPresent()) {
			Toast.makeText(context, R.string.no_sd_card, Toast.LENGTH_LONG)
					.show();
			return false;
		}

		final File liveDb = context.getDatabasePath(DATABASE_NAME);

		final File backupDb = getAppDataDirectoryDBFile(context);

		try {
			// An existing backup is not recreated; copyFile truncates and rewrites it.
			if (!backupDb.exists()) {
				backupDb.createNewFile();
			}
			copyFile(liveDb, backupDb);

			if (showMessage) {
				Toast.makeText(context, R.string.restore_success,
						Toast.LENGTH_LONG).show();
			}

		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.restore_error, Toast.LENGTH_LONG)
					.show();
			return false;
		}

		return true;

	}

	/**
	 * The caller supplies the backup file, and nothing is returned, so the caller cannot learn the
	 * outcome. A missing or unopenable file fails checkDbIsValid, which stops here before any
	 * dialog. The copy happens only if the user taps yes.
	 */
	public static void restoreDBFromAppDataDirectory(final File file,
			final Context context) {

		if (!checkDbIsValid(file, context)) {
			Toast.makeText(context, R.string.no_restore_file, Toast.LENGTH_LONG)
					.show();
			return;
		}

		final File liveDb = context.getDatabasePath(DATABASE_NAME);

		final Dialog dialog = new Dialog(context, R.style.Default_Popup);
		dialog.setContentView(R.layout.dialog);
		dialog.setCancelable(true);
		Resources resources = context.getResources();

		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView message = (TextView) dialog
				.findViewById(R.id.tvmessagedialogtext);
		Button yes = (Button) dialog.findViewById(R.id.bmessageDialogYes);
		Button no = (Button) dialog.findViewById(R.id.bmessageDialogNo);

		title.setText(R.string.restore_title);
		message.setText(resources.getString(R.string.restore_alert));
		yes.setText(resources.getString(R.string.yes));
		no.setText(resources.getString(R.string.no));
		yes.setBackgroundResource(R.drawable.apptheme_btn_default_holo_light);
		yes.setTextColor(Color.WHITE);
		no.setTextColor(resources.getColor(R.color.text_color));

		// Overwrites the live database with the given file, in the same way as restoreDb's yes
		// handler.
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				dialog.dismiss();
				try {
					liveDb.createNewFile();
					copyFile(file, liveDb);
					Toast.makeText(context, R.string.restore_success,
							Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Toast.makeText(context, R.string.restore_error,
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}

		});

		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
