/*
 * Backs up the app's SQLite database file to a Drive folder. onCreate and onActivityResult pick or
 * reuse a Google account, build a Drive client and, when the network is up, start UploadFile.
 * UploadFile searches Drive for the file and inserts it if none is found; otherwise it hands off
 * on the UI thread to ReplaceFileOnGoogleDrive, which deletes the saved id and inserts a new copy.
 * Both tasks share the static Drive client, the fileID field and the progress dialog, and a
 * non-empty fileID at the end leads to showSyncFinishDialog.
 */
package com.norvador.android.todo.db.gdrive.sync;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.norvador.android.todo.Preferences;
import com.norvador.android.todo.Utils;
import com.norvador.android.todo.db.DBExportImport;
import com.norvador.android.todo.widgets.WidgetProvider;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

public class UploadonGoogleDrive extends Activity {

	public static String TAG = "UploadGoogleDrive";
	/**
	 * Created in onCreate with the drive.file and drive.appdata scopes; an account name must be
	 * set on it before getDriveService builds a usable client.
	 */
	private GoogleAccountCredential credential;
	/**
	 * Id of the Drive copy: set by the lookup and by each insert, cleared before a replacing
	 * insert, and checked by both onPostExecute methods, which show the finish dialog only when it
	 * has more than one character.
	 */
	private String fileID = "";
	private String accountName = "";
	/**
	 * Static, so it outlives this activity instance; the authorization result reuses the client
	 * already built instead of building a new one.
	 */
	private static Drive service;
	final static int REQUEST_ACCOUNT_PICKER = 1;
	final static int REQUEST_AUTHORIZATION = 2;
	/**
	 * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds pDialog for it.
	 */
	public static final int progress_bar_type = 0;
	private ProgressDialog pDialog;
	private AlertDialog alert;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accountName = Preferences.getGDriveAccountName(getBaseContext());
		Log.d(this.getClass().getName(), "accountName: " + accountName);
		credential = GoogleAccountCredential.usingOAuth2(this,
				Arrays.asList("https://www.googleapis.com/auth/drive.file","https://www.googleapis.com/auth/drive.appdata"));
		// An empty saved name means no account has been chosen yet, so the picker is started;
		// otherwise the saved account is used directly.
		if (accountName.equals("")) {
			
			if(new ConnectionDetector(this).isConnectingToInternet()){
				// The chosen account arrives in onActivityResult under REQUEST_ACCOUNT_PICKER,
				// which then builds the client and starts the upload.
				startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
			}else{  
				try{
					ShowMessageDialog.showAlertDialog("Warning","Please connect with active internet connection.",this);
				}
				catch(Exception ex){
					Toast.makeText(UploadonGoogleDrive.this, "Please connect with active internet connection.", Toast.LENGTH_LONG).show();
				}
		    }
			
		} else {
			if (accountName != null) {
				// The credential must carry the account before the Drive client is built from it.
				credential.setSelectedAccountName(accountName);
				service = getDriveService(credential);
				if(new ConnectionDetector(this).isConnectingToInternet()){  
			        new UploadFile().execute("");
				}else{  
					try{
						ShowMessageDialog.showAlertDialog("Warning","Please connect with active internet connection.",this);
					}
					catch(Exception ex){
						Toast.makeText(UploadonGoogleDrive.this, "Please connect with active internet connection.", Toast.LENGTH_LONG).show();
					}
			    }
			}
			
		}
		
			buildConfirmationDialog(this);
		

	}

	/**
	 * Handles the two screens this activity starts: the account picker and the recovery screen for
	 * a UserRecoverableAuthIOException raised in either task.
	 */
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			// A cancelled picker, or one returning no extras, leaves the activity open with
			// nothing started.
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					service = getDriveService(credential);
					if(new ConnectionDetector(this).isConnectingToInternet()){  
				        new UploadFile().execute("");
					}else{  
						try{
							ShowMessageDialog.showAlertDialog("Warning","Please connect with active internet connection.",this);
						}
						catch(Exception ex){
							Toast.makeText(UploadonGoogleDrive.this, "Please connect with active internet connection.", Toast.LENGTH_LONG).show();
						}
				    }
				}
				
			}
			break;
		case REQUEST_AUTHORIZATION:
			// After access is granted the upload starts again from the lookup with the existing
			// client; a refusal sends the user back to the account picker.
			if (resultCode == Activity.RESULT_OK) {
				if(new ConnectionDetector(this).isConnectingToInternet()){  
			        new UploadFile().execute("");
				}else{  
					try{
						ShowMessageDialog.showAlertDialog("Warning","Please connect with active internet connection.",this);
					}
					catch(Exception ex){
						Toast.makeText(UploadonGoogleDrive.this, "Please connect with active internet connection.", Toast.LENGTH_LONG).show();
					}
			    }
				
			} else {
				if(new ConnectionDetector(this).isConnectingToInternet()){  
					startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
				}else{  
					try{
						ShowMessageDialog.showAlertDialog("Warning","Please connect with active internet connection.",this);
					}
					catch(Exception ex){
						Toast.makeText(UploadonGoogleDrive.this, "Please connect with active internet connection.", Toast.LENGTH_LONG).show();
					}
			    }
				
			}
			break;
		}
	}

	/**
	 * Runs the first half of a sync and returns a string that drives onPostExecute: "done" with a
	 * set fileID shows the finish dialog, "replace" leaves the progress dialog to the replacing
	 * task, and any other result dismisses it.
	 */
	class UploadFile extends AsyncTask<String, String, String> {

		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The first call makes onCreateDialog create pDialog, which the later steps and the
			// replace task use.
			showDialog(progress_bar_type);
		}

		@Override
		protected String doInBackground(String... args) {
			String returnStatus = "";
			// A found file also sets fileID and saves its id, which ReplaceFileOnGoogleDrive reads
			// back from Preferences.
			if(!isFileOnGoogleDrive()){
				try {
					java.io.File dbFile = DBExportImport.getAppDataDirectoryDBFile(getBaseContext());
					FileContent mediaContent = new FileContent("application/x-sqlite3", dbFile);
					/* If file does not exist on Google Drive then Upload File To
					 * Google Drive
					 */
					File body = new File();
					body.setTitle(dbFile.getName());
					body.setMimeType("application/x-sqlite3");
					body.setParents(Arrays.asList(new ParentReference()
							.setId(GDriveSync.GoogleDriveFolderID)));

					File file = service.files()
							.insert(body, mediaContent)
							.execute();

					// Saving both the id and the account name lets the next run skip the picker
					// and find the copy to replace.
					if (file != null) {
						Preferences.saveGDriveFileId(getBaseContext(), file.getId());
						Preferences.saveGDriveAccountName(getBaseContext(), UploadonGoogleDrive.this.accountName);
						fileID = file.getId();
						GDriveSync.isfileexistondrive = true;
					}
					long totalFileSize = dbFile.length();
					pDialog.setMax((int) totalFileSize);
			        for(int i=1;i<totalFileSize;i++){
						pDialog.setProgress(i*10);
					}
			        
				}  catch (UserRecoverableAuthIOException e) {
					// The recovery screen returns to onActivityResult under REQUEST_AUTHORIZATION.
					// This task still returns "done", but with fileID empty its onPostExecute only
					// dismisses the dialog.
					startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
				}  catch (IOException e) {
					e.printStackTrace();
					// showToast posts to the UI thread, since this runs on the background thread.
					showToast(e.getMessage());
				}
				returnStatus = "done";
			}else{
				// The replace task has to be started on the UI thread, because AsyncTask.execute
				// is only allowed there. The progress dialog is dismissed first because the new
				// task shows it again. This branch returns "replace" then, so this task's
				// onPostExecute leaves that dialog to the replace task.
				if(isFileOnGoogleDrive()){
					returnStatus = "replace";
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dismissDialog(progress_bar_type);
							new ReplaceFileOnGoogleDrive().execute("");
							
						}
					});
					
				}
				
			}
			return returnStatus;
		}
		
		
		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
			pDialog.setMessage("Working on Drive. Completing Sync...");
		}
		
		

		@Override
		protected void onPostExecute(String result) {
			// A failed insert leaves fileID empty, so it falls to the else branch, where "done" is
			// not "replace" and the dialog is dismissed.
			if (fileID.length() > 1 && result.equals("done")) {
				try {
					// dismissDialog throws when no dialog with this id was shown through
					// showDialog, hence the try.
					dismissDialog(progress_bar_type);
				} catch (Exception e) {
					e.printStackTrace();
				}
				showSyncFinishDialog();
			} else if (!result.equals("replace")) {
				dismissDialog(progress_bar_type);
			}

		}

	}
	
	
	/**
	 * Builds a Drive client over the platform HTTP transport and Gson with the credential, pointed
	 * at the root URL stored in Preferences.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),new GsonFactory(), credential).setRootUrl(Preferences.getGDriveRootUrl(getBaseContext())).build();
	}

	/**
	 * Callable from any thread; the toast is posted to the UI thread.
	 */
	public void showToast(final String toast) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case progress_bar_type:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Working on Drive. Completing Sync...");
			pDialog.setIndeterminate(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}

	}
	
	/**
	 * Second half of a sync: deletes the Drive copy whose id is saved in Preferences, then inserts
	 * the local database file again into the same folder. It starts from UploadFile's hand-off.
	 */
	class ReplaceFileOnGoogleDrive extends AsyncTask<String, String, String> {
		private String FileID = "";

		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog must already exist here, which holds once UploadFile's onPreExecute has
			// shown it.
			pDialog.setMessage("Working on Drive. Completing Sync...");
			showDialog(progress_bar_type);
			
		}

		@Override
		protected String doInBackground(String... args) {
			// Reads the id saved by the last lookup or insert instead of querying again.
			fileID = Preferences.getGDriveFileId(getBaseContext());
			
			/* If file already exists on Google Drive then Replace File On
			 * Google Drive
			 */
			try {
				Log.d(UploadonGoogleDrive.TAG, "Deleting File Id : "+ fileID);
				try{ 
					// A failed delete is printed and ignored; the insert below runs either way.
					service.files().delete(fileID).execute();
				} catch(Exception ex)
				{
					ex.printStackTrace();
				}
				// Only the id of the file inserted below may report the sync done in onPostExecute.
				fileID = "";
				

				java.io.File dbFile = DBExportImport.getAppDataDirectoryDBFile(getBaseContext());
				FileContent mediaContent = new FileContent("application/x-sqlite3", dbFile);

				File body = new File();
				body.setTitle(dbFile.getName());
				body.setMimeType("application/x-sqlite3");
				body.setParents(Arrays.asList(new ParentReference().setId(GDriveSync.GoogleDriveFolderID)));

				File file = service.files()
						.insert(body, mediaContent)
						.execute();

				if (file != null) {
					// The new id and account are saved as UploadFile saves them. fileID feeds the
					// check in onPostExecute.
					Preferences.saveGDriveFileId(getBaseContext(), file.getId());
					Preferences.saveGDriveAccountName(getBaseContext(), accountName);
					fileID = file.getId();

				}
				long totalFileSize = dbFile.length();
				
				pDialog.setMax((int) totalFileSize);
				
		        for(int i=1;i<totalFileSize;i++){
					pDialog.setProgress(i*10);
					
				}

			} catch (UserRecoverableAuthIOException e) {
				// After authorization, onActivityResult starts UploadFile again, which repeats the
				// lookup before replacing.
				startActivityForResult(
						e.getIntent(),
						REQUEST_AUTHORIZATION);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Always "done", so onPostExecute decides from fileID alone whether the insert
			// succeeded.
			return "done";
		}

		
		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
			pDialog.setIndeterminate(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setMessage("Working on Drive. Completing Sync...");
		}
		
		

		@Override
		protected void onPostExecute(String result) {
			if (fileID.length() > 1 && result.equals("done")) {
				try {
					dismissDialog(progress_bar_type);
				} catch (Exception e) {
					e.printStackTrace();
				}
				showSyncFinishDialog();
			} else {
				try {
					dismissDialog(progress_bar_type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}
	
	/**
	 * Matches non-trashed SQLite files whose title contains the URL-encoded GDriveSync.FileName,
	 * so longer titles holding the name also match; when several do, the first in list order is
	 * taken and the shared found flag is set.
	 */
	private boolean isFileOnGoogleDrive() {
		try {
			
			/* Look up the database file on Google Drive and remember its id */
			String query = "title contains '" + URLEncoder.encode(GDriveSync.FileName)
					+ "' and mimeType = '"
					+ "application/x-sqlite3" + "' and trashed = false";
			FileList files = service.files().list().setQ(query).execute();
			Log.d(UploadonGoogleDrive.TAG, "Upload : Files Count : " + files.getItems().size());
			if (files.getItems().size() > 0) {
			
				Preferences.saveGDriveFileId(getBaseContext(), files.getItems().get(0).getId());
				fileID = files.getItems().get(0).getId();
				GDriveSync.isfileexistondrive = true;
				Log.d(UploadonGoogleDrive.TAG, "Upload : File Id : " + files.getItems().get(0).getId());
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("An error occured: " + e);
			// A failed listing says nothing about the file, so it is not taken as absent: that
			// would insert a second copy. The replace then works on the saved id.
			return true;
		}
	}
	
	
	/**
	 * Records a finished sync. The sync start date becomes the last sync date, the at-least-once
	 * flag is set, Utils.addNewRecursiveTasks and Utils.setAlarm run, and the widgets are
	 * refreshed before the message is shown.
	 */
	public void showSyncFinishDialog(){
		Preferences.setLastSyncDate(getBaseContext(), Preferences.getSyncStartDate(getBaseContext()));
		Preferences.setIsSyncAtLeastOnce(getBaseContext(), true);
		Utils.addNewRecursiveTasks(this);
		Utils.setAlarm(this);
		updateWidget();	
			try{
				// With this activity as context, Ok on the upload variant also finishes it.
				ShowMessageDialog.showUploadAlertDialog("Completed","Sync Completed",this);
			}
			catch(Exception ex){
				Toast.makeText(this, "Sync Completed.", Toast.LENGTH_LONG).show();
			}
	}
	
	/**
	 * Builds a non-cancelable YES/NO prompt into alert. YES dismisses the progress dialog and
	 * starts ReplaceFileOnGoogleDrive; NO dismisses it and finishes the activity.
	 */
	private void buildConfirmationDialog(final Context context){
		 AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		 
		 // Setting Dialog Title
		 alertDialog.setTitle("Confirm");
		 // Setting Dialog Message
		 alertDialog.setMessage("File "+GDriveSync.FileName+" is already exist on Google Drive,would you like to overrite it?");
		 // On pressing YES the file on Drive is replaced
		 alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog,int which) {
		 		dismissDialog(progress_bar_type);
		 		dialog.dismiss();
		 		
		 		new ReplaceFileOnGoogleDrive().execute("");
		 }
		 });
		 alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int which) {
		 		dismissDialog(progress_bar_type);
		 		dialog.dismiss();
		 		finish();
		 }
		 });
		 
		alert = alertDialog.create();
		alert.setCancelable(false);
	}
	
	/**
	 * Broadcasts ACTION_APPWIDGET_UPDATE with the ids of every placed WidgetProvider widget, so
	 * each of them receives an update.
	 */
	void updateWidget() {
        Intent pushWidgetUpdate = new Intent(this, WidgetProvider.class);
        pushWidgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Get all ids
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                new ComponentName(getApplication(), WidgetProvider.class));
        pushWidgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(pushWidgetUpdate);
    }
}
