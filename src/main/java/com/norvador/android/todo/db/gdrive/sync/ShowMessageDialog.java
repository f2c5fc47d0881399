/*
 * Shows a message dialog with a single Ok button on an activity, and the Ok button can also close
 * that activity. Each method checks that the context, which must be an Activity, is not finishing,
 * builds a dialog into the shared static builder and shows it. Any exception is printed and
 * swallowed, including the ClassCastException a non-Activity context would raise. On Ok the dialog
 * is dismissed. The activity is finished only when it is the sync, upload or download activity
 * that matches the method called.
 */
package com.norvador.android.todo.db.gdrive.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ShowMessageDialog {

	/**
	 * Holds the builder of the most recent dialog only. Each call replaces it, and nothing reads
	 * it after show.
	 */
	static AlertDialog.Builder alertDialog;

	public ShowMessageDialog(Context context) {
		super();
	}

	public static void showAlertDialog(String title, String message, final Context context) {
		try {
			if (!((Activity) context).isFinishing()) {
				alertDialog = new AlertDialog.Builder(context);
				alertDialog.setMessage(message) 
						.setTitle(title).setCancelable(true)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								if (context instanceof GDriveSync) {
									dialog.dismiss();
									((Activity) context).finish();
								} else {
									dialog.dismiss();
								}
							}
						});
				// This later call overrides the setCancelable(true) in the chain, so this variant
				// cannot be dismissed with the back key, unlike the upload and download variants.
				alertDialog.setCancelable(false);
				alertDialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void showUploadAlertDialog(String title, String message, final Context context) {
		try {
			if (!((Activity) context).isFinishing()) {
				alertDialog = new AlertDialog.Builder(context);
				alertDialog.setMessage(message) 
						.setTitle(title).setCancelable(true)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								if (context instanceof UploadonGoogleDrive) {
									dialog.dismiss();
									((Activity) context).finish();
								} else {
									dialog.dismiss();
								}
							}
						});
				alertDialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void showDownloadAlertDialog(String title, String message,
			final Context context) {
		try {
			if (!((Activity) context).isFinishing()) {
				alertDialog = new AlertDialog.Builder(context);
				alertDialog.setMessage(message) 
						.setTitle(title).setCancelable(true)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								if (context instanceof DownloadFromDrive) {
									dialog.dismiss();
									((Activity) context).finish();
								} else {
									dialog.dismiss();
								}
							}
						});
				alertDialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
