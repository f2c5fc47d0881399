/*
 * Downloads the Drive backup whose file id is saved in preferences, writes it over the local
 * app-data database file, checks it and then starts SyncDatabases. onCreate takes the saved
 * account, or opens the account picker when none is saved, and builds the Drive client into the
 * static service. The DownloadFile task reads that field, so the field must be set before the task
 * runs. Results from the picker and from the Drive consent screen come back through
 * onActivityResult, which rebuilds the client or restarts the download. DownloadFile returns null
 * on each handled failure, and onPostExecute then stops before validation.
 */
package com.norvador.android.todo.db.gdrive.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.norvador.android.todo.Preferences;
import com.norvador.android.todo.R;
import com.norvador.android.todo.db.DBExportImport;
import com.norvador.android.todo.widgets.WidgetProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class DownloadFromDrive extends Activity {
	/**
	 * Base context set in onCreate, which the background task uses to find the database file path.
	 */
	Context context;
	/**
	 * The field is static, so every instance shares one client, and the worker thread reads it.
	 */
	private static Drive service;
	private GoogleAccountCredential credential;
	private String accountName;
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;
	private ProgressDialog pDialog;
	/**
	 * Dialog id shared by showDialog, dismissDialog and onCreateDialog.
	 */
	public static final int progress_bar_type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getBaseContext();
		accountName = Preferences.getGDriveAccountName(getBaseContext());
		Log.d(getClass().getName(), "accountName: " + accountName);
		// The credential asks for Drive's per-file and app-data scopes, and it has no account
		// until setSelectedAccountName runs.
		credential = GoogleAccountCredential.usingOAuth2(this,
				Arrays.asList("https://www.googleapis.com/auth/drive.file",
						"https://www.googleapis.com/auth/drive.appdata"));
		// An empty saved name opens the account picker, whose answer arrives under
		// REQUEST_ACCOUNT_PICKER. When offline, only a warning is shown and nothing starts.
		if (accountName.equals("")) {
			if (new ConnectionDetector(DownloadFromDrive.this)
					.isConnectingToInternet()) {
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			} else {
				// A toast stands in when the alert dialog cannot be shown.
				try {
					ShowMessageDialog.showAlertDialog(
							"Warning",
							"Please connect with active internet connection.",
							DownloadFromDrive.this);
				} catch (Exception e) {
					Toast.makeText(
							DownloadFromDrive.this,
							"Please connect with active internet connection.",
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if (accountName != null) {
				// The account is set before the client is built so that its requests are
				// authorized as that account.
				credential.setSelectedAccountName(accountName);
				service = getDriveService(credential);
				if (new ConnectionDetector(DownloadFromDrive.this)
						.isConnectingToInternet()) {
					// doInBackground does not read the account argument and uses the static
					// service instead.
					new DownloadFile().execute(credential.getSelectedAccount());
				} else {
					try {
						ShowMessageDialog
								.showAlertDialog(
										"Warning",
										"Please connect with active internet connection.",
										DownloadFromDrive.this);
					} catch (Exception e) {
						Toast.makeText(
								DownloadFromDrive.this,
								"Please connect with active internet connection.",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case progress_bar_type: // we set this to 0
			pDialog = new ProgressDialog(DownloadFromDrive.this);
			pDialog.setMessage("Reading from Google Drive");
			pDialog.setIndeterminate(false);
			// The bar is horizontal and not cancelable, so it stays up until onPostExecute
			// dismisses it.
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			// A cancelled picker, or a result without extras, leaves the activity open with
			// nothing started.
			if (resultCode == RESULT_OK && data != null
					&& data.getExtras() != null) {
				String accName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accName != null) {
					credential.setSelectedAccountName(accName);
					service = getDriveService(credential);
					if (service != null) {
						new DownloadFile().execute(credential
								.getSelectedAccount());
					}
				}
			}
			break;
		case REQUEST_AUTHORIZATION:
			// Once the user grants access, the download is retried. A refused authorization sends
			// the user back to choose an account.
			if (resultCode == Activity.RESULT_OK) {
				new DownloadFile().execute(credential.getSelectedAccount());
			} else {
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the client from the Android HTTP transport, the Gson JSON factory and the credential,
	 * and sends requests to the root URL stored in preferences.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential)
				.setRootUrl(Preferences.getGDriveRootUrl(getBaseContext())).build();
	}

	/**
	 * The task returns "true" on success and null on each handled failure, and onPostExecute tests
	 * only for null.
	 */
	class DownloadFile extends AsyncTask<Account, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the progress dialog on the UI thread before the download begins.
			showDialog(progress_bar_type);
		}

		@Override
		protected String doInBackground(Account... args) {
			try {
				Log.d(getClass().getName(), "Started doInbackground");
				// This is the file id that GDriveSync saved after it found the backup on Drive.
				String fileId = Preferences.getGDriveFileId(getBaseContext());
				// The metadata is fetched first to learn the download URL, and then a plain GET on
				// that URL streams the content.
				File file = service.files().get(fileId).execute();
				GenericUrl url = new GenericUrl(file.getDownloadUrl());
				InputStream is = service.getRequestFactory()
						.buildGetRequest(url).execute().getContent();
				// Opening this stream empties any existing file at that path before the copy
				// starts.
				OutputStream os = new FileOutputStream(
						DBExportImport.getAppDataDirectoryDBFile(context));
				byte[] buffer = new byte[1024];
				int bytesRead;
				try {
					// Copies in 1024-byte chunks until read returns -1, so a 2500-byte file is
					// written as 1024, 1024 and 452 bytes.
					while ((bytesRead = is.read(buffer)) > 0) {
						os.write(buffer, 0, bytesRead);
					}
				} finally {
					// Both streams are closed in the finally block, even when a write throws.
					os.close();
					is.close();
				}
				return "true";
			} catch (UserRecoverableAuthIOException e) {
				// The consent screen reports back under REQUEST_AUTHORIZATION.
				startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
				// Null makes onPostExecute stop, and the retry happens in onActivityResult after
				// the user consents.
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				// The message is copied to a final local so that the UI-thread runnable can use
				// it.
				final String message = e.getMessage();
				// Toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(DownloadFromDrive.this, message,
								Toast.LENGTH_SHORT).show();
					}
				});
				return null;
			}

		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		protected void onPostExecute(String status) {
			// The dialog is dismissed before the status check so that it also closes on failure.
			dismissDialog(progress_bar_type);
			if (status == null) {
				return;
			}
			Log.d(getClass().getName(), "Started Sync..");
			// The checks run in order: storage present, file exists, database valid. SyncDatabases
			// starts only when all three pass, and each failure shows its own warning.
			if (!DBExportImport.SdIsPresent()) {
				try {
					ShowMessageDialog.showAlertDialog("Warning", getResources()
							.getString(R.string.no_sd_card), DownloadFromDrive.this);
				} catch (Exception e) {
					Toast.makeText(DownloadFromDrive.this,
							getResources().getString(R.string.no_sd_card),
							Toast.LENGTH_LONG).show();
				}
			} else {
				java.io.File input = DBExportImport.getAppDataDirectoryDBFile(context);
				if (!input.exists()) {
					try {
						ShowMessageDialog.showAlertDialog("Warning",
								getResources().getString(R.string.no_restore_file),
								DownloadFromDrive.this);
					} catch (Exception e) {
						Toast.makeText(DownloadFromDrive.this,
								getResources().getString(R.string.no_restore_file),
								Toast.LENGTH_LONG).show();
					}
				} else {
					if (DBExportImport.checkDbIsValid(input, getBaseContext())) {
						new SyncDatabases(DownloadFromDrive.this).execute();
					} else {
						Log.i(getClass().getName(), "Invalid DB");
						try {
							ShowMessageDialog.showAlertDialog("Warning",
									"Invalid Backup File", DownloadFromDrive.this);
						} catch (Exception e) {
							Toast.makeText(DownloadFromDrive.this,
									"Invalid Backup File", Toast.LENGTH_LONG)
									.show();
						}
					}
				}
			}
		}

	}

	/**
	 * Public wrapper that lets code holding this activity end it.
	 */
	public void finishAppCompatActivity() {
		finish();
	}

	/**
	 * Broadcasts an app-widget update to WidgetProvider with the ids of all its placed widgets, so
	 * each widget redraws.
	 */
	void updateWidget() {
		Intent intent = new Intent(DownloadFromDrive.this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids = AppWidgetManager.getInstance(getApplication())
				.getAppWidgetIds(
						new ComponentName(getApplication(), WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		this.sendBroadcast(intent);
	}

}
