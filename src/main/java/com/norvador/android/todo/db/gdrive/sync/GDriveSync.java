package com.norvador.android.todo.db.gdrive.sync;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.norvador.android.todo.Preferences;
import com.norvador.android.todo.R;
import com.norvador.android.todo.db.DBExportImport;
import com.norvador.android.todo.db.DateSerializer;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

public class GDriveSync extends Activity {
	private GoogleAccountCredential credential;
	private ProgressDialog pDialog;
	/**
	 * Static client shared by every instance and read from the GetFolderID worker thread.
	 */
	private static Drive service;
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;
	private String accountName;
	/**
	 * Loaded from preferences in initializeParameters, while the lookup result goes to
	 * GoogleDriveFolderID instead.
	 */
	public String FolderID = "";
	private Button btnDownloadFromGoogleDrive;
	private Button btnUploadToGoogleDrive;
	/**
	 * These statics are shared process-wide. Each file query sets isfileexistondrive afresh.
	 */
	public static String GoogleDriveFolderID = "";
	/**
	 * Both names go into Drive queries, and onCreate strips their spaces before any query runs.
	 */
	public static String GoogleDriveFolderName = "ToDo";
	public static String FileName = "ToDo.bak";
	public static String MimeTypeOfFolder = "application/vnd.google-apps.folder";
	public static String TAG = "GDriveSync";
	private final static int progress_bar_type = 0;
	/**
	 * GetFolderID returns these markers instead of a folder id, and onPostExecute compares against
	 * them before it treats the value as an id.
	 */
	static String ACCOUNT_PICKER = "account_picker";
	static String AUTHORIZATION = "authorization";
	static String FOLDER_ID_ERROR = "folder_id_error";
	public static boolean isfileexistondrive = false;
	private String fileID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FileName = FileName.replaceAll(" ", "");
		GoogleDriveFolderName = GoogleDriveFolderName.replaceAll(" ", "");
		initializeParameters();
	}

	/**
	 * Any exception while locating the file counts as absent, so callers get false instead of an
	 * error.
	 */
	static boolean fileExistsInSdCard(Context context) {
		boolean exists = false;
		try {
			java.io.File file = DBExportImport.getAppDataDirectoryDBFile(context);
			exists = file.exists();
		} catch (Exception e) {
			exists = false;
		}
		return exists;
	}

	private void initializeParameters() {
		Log.d(getClass().getName(), "InitializeParameters");
		accountName = Preferences.getGDriveAccountName(getBaseContext());
		FolderID = Preferences.getGDriveFolderId(getBaseContext());
		Log.d(getClass().getName(), "accountName: " + accountName);
		credential = GoogleAccountCredential.usingOAuth2(this,
				Arrays.asList("https://www.googleapis.com/auth/drive.file",
						"https://www.googleapis.com/auth/drive.appdata"));
		// An empty saved name opens the account picker. If no activity can show the picker, the
		// user sees a toast and the screen closes.
		if (accountName.equals("")) {
			Log.d(getClass().getName(), "account name is null");
			if (new ConnectionDetector(GDriveSync.this)
					.isConnectingToInternet()) {
				try {
					startActivityForResult(credential.newChooseAccountIntent(),
							REQUEST_ACCOUNT_PICKER);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(GDriveSync.this, "No Google Services",
							Toast.LENGTH_LONG).show();
					finish();
				}
			} else {
				// When offline, only a warning is shown and the activity stays open.
				try {
					ShowMessageDialog.showAlertDialog(
							"Warning",
							"Please connect with active internet connection.",
							GDriveSync.this);
				} catch (Exception e) {
					Toast.makeText(
							GDriveSync.this,
							"Please connect with active internet connection.",
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if (accountName != null) {
				Log.d(getClass().getName(), "account name is not null");
				credential.setSelectedAccountName(accountName);
				service = getDriveService(credential);
				if (new ConnectionDetector(GDriveSync.this)
						.isConnectingToInternet()) {
					// The empty argument gives no custom message, so the dialog keeps its default
					// text.
					new GetFolderID("").execute("");
				} else {
					try {
						ShowMessageDialog
								.showAlertDialog(
										"Warning",
										"Please connect with active internet connection.",
										GDriveSync.this);
					} catch (Exception e) {
						Toast.makeText(
								GDriveSync.this,
								"Please connect with active internet connection.",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			if (resultCode == RESULT_OK && data != null
					&& data.getExtras() != null) {
				// The chosen name is kept in the field and is saved to preferences only after a
				// successful lookup in GetFolderID.
				accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					service = getDriveService(credential);
					if (new ConnectionDetector(GDriveSync.this)
							.isConnectingToInternet()) {
						new GetFolderID("").execute("");
					} else {
						try {
							ShowMessageDialog.showAlertDialog(
									"Warning",
									"Please connect with active internet connection.",
									GDriveSync.this);
						} catch (Exception e) {
							Toast.makeText(
									GDriveSync.this,
									"Please connect with active internet connection.",
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(getBaseContext(), "Account Name is null",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				// Cancelling the picker, or returning without extras, closes the activity.
				finish();
			}
			break;
		case REQUEST_AUTHORIZATION:
			// Granted consent reruns the whole lookup, and refused consent reopens the picker.
			if (resultCode == Activity.RESULT_OK) {
				new GetFolderID("").execute("");
			} else {
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			}
			break;
		}
	}

	/**
	 * Same client setup as DownloadFromDrive's, plus the app name taken from resources.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential)
				.setRootUrl(Preferences.getGDriveRootUrl(getBaseContext()))
				.setApplicationName(getString(R.string.app_name)).build();
	}

	/**
	 * Returns a folder id, or one of the markers ACCOUNT_PICKER, AUTHORIZATION or FOLDER_ID_ERROR.
	 * It returns FOLDER_ID_ERROR after a plain IOException too.
	 */
	class GetFolderID extends AsyncTask<String, String, String> {

		private String fromWhere = "";
		private String message = "";

		public GetFolderID(String from) {
			fromWhere = from;
		}

		/**
		 * A non-empty message replaces the dialog's default text in onPreExecute.
		 */
		public GetFolderID(String from, String message) {
			fromWhere = from;
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// showDialog goes through onCreateDialog on first use, so pDialog is set before
			// setMessage reads it.
			showDialog(progress_bar_type);
			if (message.length() > 0) {
				pDialog.setMessage(message);
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			String folderId = "";
			try {
				Drive.Files.List request = service
						.files()
						.list()
						.setMaxResults(200)
						.setQ("'root' in parents and mimeType='"
								+ MimeTypeOfFolder
								+ "' and trashed=false and title='"
								+ URLEncoder.encode(GoogleDriveFolderName)
								+ "' ");
				FileList files = request.execute();
				Log.d(TAG, "Folder Count : " + files.getItems().size());
				if (files.getItems().size() > 0) {
					for (File file : files.getItems()) {
						Log.d(getClass().getName(), "folder id:" + file.getId());
						folderId = file.getId();
						Preferences.saveGDriveFolderId(
								GDriveSync.this.getApplicationContext(),
								folderId);
					}
				} else {
					Log.d(TAG, "Folder not found ");
					// When nothing matches, the folder is created and its new id is used.
					File folderMetadata = new File();
					folderMetadata.setTitle(GoogleDriveFolderName);
					folderMetadata.setMimeType(MimeTypeOfFolder);

					File folder = service.files().insert(folderMetadata)
							.execute();

					folderId = folder.getId();
					Preferences.saveGDriveFolderId(
							GDriveSync.this.getApplicationContext(), folderId);
				}
				String query = "title contains '"
						+ URLEncoder.encode(FileName)
						+ "' and mimeType = 'application/x-sqlite3' and trashed = false";
				FileList fileList = service.files().list().setQ(query)
						.execute();
				Log.d(TAG, "Files Count : " + fileList.getItems().size());
				if (fileList.getItems().size() > 0) {
					isfileexistondrive = true;
					Preferences.saveGDriveFileId(getBaseContext(), fileList
							.getItems().get(0).getId());
					Log.d(TAG, "File Id : "
							+ fileList.getItems().get(0).getId());
				} else {
					isfileexistondrive = false;
				}
				// The name is saved only after both queries succeed, so a failed run leaves the
				// stored account name as it was.
				Preferences.saveGDriveAccountName(getBaseContext(), accountName);
			} catch (UserRecoverableAuthIOException e) {
				// The consent screen is started from the worker thread and reports under
				// REQUEST_AUTHORIZATION, which reruns this task.
				folderId = AUTHORIZATION;
				GDriveSync.this.startActivityForResult(e.getIntent(),
						REQUEST_AUTHORIZATION);
			} catch (IllegalArgumentException e) {
				// onPostExecute reacts to this marker by reopening the account picker.
				folderId = ACCOUNT_PICKER;
			} catch (IOException e) {
				// showToast posts to the UI thread, because toasts cannot be shown from this
				// worker thread.
				showToast(e.getMessage());
				folderId = FOLDER_ID_ERROR;
			} catch (Exception e) {
				showToast(e.getMessage());
				folderId = FOLDER_ID_ERROR;
				e.printStackTrace();
			}
			return folderId;
		}

		protected void onPostExecute(String folderId) {
			super.onPostExecute(folderId);
			// The dialog is dismissed first so that it closes on each result.
			dismissDialog(progress_bar_type);
			Log.i(getClass().getName(), "PostExecute: : " + folderId);
			// Markers are checked before the value is used as an id. An error or an empty id
			// ends the sync here, after the error's toast.
			if (folderId.equals(ACCOUNT_PICKER)) {
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
				return;
			} else if (folderId.equals(AUTHORIZATION)) {
				return;
			} else if (folderId.equals(FOLDER_ID_ERROR)
					|| folderId.trim().equals("")) {
				finish();
				return;
			} else {
				// Kept in a static so that it outlives this activity, which finishes at the end of
				// this method.
				GoogleDriveFolderID = folderId;
			}
			Log.d(getClass().getName(), "isFileExistsOnDrive: "
					+ isfileexistondrive);
			DateSerializer dateSerializer = new DateSerializer();
			// The sync start time is stored before either direction starts.
			Preferences.setSyncStartDate(getBaseContext(),
					dateSerializer.getSerializedDate());
			if (isfileexistondrive) {
				Log.d(getClass().getName(), "Started Download");
				Intent intent = new Intent(GDriveSync.this,
						DownloadFromDrive.class);
				startActivity(intent);
			} else {
				Log.d(getClass().getName(), "Started Upload");
				// The local database is exported first, and the upload starts only if the exported
				// file is then found.
				DBExportImport
						.exportDbToAppDataDirectory(getBaseContext(), false);
				if (fileExistsInSdCard(getBaseContext())) {
					Intent i = new Intent(GDriveSync.this,
							UploadonGoogleDrive.class);
					startActivity(i);
				} else {
					Toast.makeText(GDriveSync.this,
							"File doesn't exist in sd card.",
							Toast.LENGTH_LONG).show();
				}
			}
			// Reached on every path past the markers, including after the next activity has
			// started.
			finish();
		}
	}

	/**
	 * Posts the toast to the UI thread so that background code can call this method.
	 */
	public void showToast(final String toast) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case progress_bar_type: // we set this to 0
			pDialog = new ProgressDialog(GDriveSync.this);
			pDialog.setMessage("Connecting to Google Drive");
			// The spinner is indeterminate and not cancelable, so it stays until onPostExecute
			// dismisses it.
			pDialog.setIndeterminate(true);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

}
