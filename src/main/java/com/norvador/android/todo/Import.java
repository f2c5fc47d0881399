package com.norvador.android.todo;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.norvador.android.todo.db.CommentOM;
import com.norvador.android.todo.db.ContactOM;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.LabelOM;
import com.norvador.android.todo.db.PriorityOM;
import com.norvador.android.todo.db.ProjectOM;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.widgets.WidgetProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * sampleWB links createSampleFile to the later picker result, so it must be built before
 * onActivityResult handles the write request code; it is carried across recreation through
 * onRetainCustomNonConfigurationInstance.
 */
public class Import extends AppCompatActivity {
	// Create a Workbook
	Workbook sampleWB;

	/**
	 * Base name only; createSampleFile appends ".xls" and sanitizes the result.
	 */
	String sampleFileName = "sample";
	String importFileName = "import";

	boolean isNoTitleCalled = false;
	TextView backButton, errors, status;
	Button importButton;
	Cursor cursor;
	/**
	 * Columns requested by getContactId; only "_id" is read back from the cursor, by name rather
	 * than by the numbered positions noted here.
	 */
	String[] CONTACT_PROJECTION = {
			"_id", // 0
			"fname", //1
			"lname", //2
			"contact", //3
			"emails", //4
			"is_deleted" //5
	};
	Context context;
	Resources resources;
	TextView help;
	/**
	 * Request codes that onActivityResult uses to tell the read picker's result from the write
	 * picker's; their values only need to differ.
	 */
	private static final int REQUEST_PERMISSION_SETTING_ANDROID_R_READ = 2298;
	private static final int REQUEST_PERMISSION_SETTING_ANDROID_WB_R_WRITE = 2299;
	/**
	 * isAdLoaded stops onResume from inflating and adding another ad view on each resume;
	 * isAdLoadFailedOnce limits a failed ad load to one retry.
	 */
	boolean isAdLoaded = false;
	boolean isAdLoadFailedOnce = false;

	/**
	 * Reuses the export screen's layout: the checkbox area and the third button are hidden, and
	 * the other two buttons are relabelled for import and for creating the sample.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A sample workbook built before a recreation, such as a rotation, still waits for the picker.
		sampleWB = (Workbook) getLastCustomNonConfigurationInstance();

		// Set View to export.xml
		setContentView(R.layout.export);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setClickable(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		toolbar.setTitle(R.string.import_title);

		resources = this.getResources();

		context = this;

		((LinearLayout) this.findViewById(R.id.checkbox_layout)).setVisibility(View.GONE);

		// The help text is forced visible because the shared layout may hide it for export.
		help = (TextView) findViewById(R.id.help);
		help.setVisibility(View.VISIBLE);

		// On R and later the format argument is empty, since the file comes from a picker rather
		// than a fixed folder. If formatting throws, for example because the string has a
		// mismatched placeholder, the location text alone is shown.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				help.setText(String.format(
						getResources().getString(R.string.import_help), ""
				));
			} else {
				help.setText(String.format(
						getResources().getString(R.string.import_help),
						getString(R.string.import_help_location)
				));
			}

		} catch (Exception e) {
			help.setText(R.string.import_help_location);
		}

		errors = (TextView) this.findViewById(R.id.error_message);
		status = (TextView) this.findViewById(R.id.status_message);
		errors.setVisibility(View.VISIBLE);
		status.setVisibility(View.VISIBLE);

		// The html_icon and csv_icon buttons of the shared layout become the import button and the
		// create-sample button.
		importButton = (Button) findViewById(R.id.html_icon);
		Button createSampleButton = (Button) findViewById(R.id.csv_icon);
		importButton.setText(R.string.import_title);
		createSampleButton.setText(R.string.create_sample);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) createSampleButton.getLayoutParams();
		layoutParams.width = Utils.getDipsFromPixel(120, getBaseContext());
		createSampleButton.setLayoutParams(layoutParams);
		Button excelImportButton = (Button) findViewById(R.id.excel_icon);
		excelImportButton.setVisibility(View.GONE);

		// Create event handler for import Button
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						readFileRequest();
					} else {
						importFile();
					}
			}
		});

		// Create event handler for create sample Button
		createSampleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createSampleFile();
			}
		});
	}

	/**
	 * Builds a workbook with one sheet holding only a header row of twelve localized column names,
	 * in the column order that readAndImportFile maps by index, then saves it. Changing the order
	 * here without changing the switch there breaks import of new samples.
	 */
	protected void createSampleFile() {
		sampleWB = new HSSFWorkbook();
		Row row = null;
		Cell cell = null;

		// The header style combines a solid fill with a bold font; each cell in row 0 gets it.
		CellStyle headerStyle = sampleWB.createCellStyle();
		headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		headerStyle.setFillForegroundColor((short) 50);
		org.apache.poi.ss.usermodel.Font headerFont = sampleWB.createFont();
		headerFont.setBoldweight(org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_BOLD);
		headerStyle.setFont(headerFont);

		CellStyle greenStyle = sampleWB.createCellStyle();
		org.apache.poi.ss.usermodel.Font greenFont = sampleWB.createFont();
		greenFont.setColor((short) 17);
		greenStyle.setFont(greenFont);

		CellStyle redStyle = sampleWB.createCellStyle();
		org.apache.poi.ss.usermodel.Font redFont = sampleWB.createFont();
		redFont.setColor(org.apache.poi.ss.usermodel.Font.COLOR_RED);
		redStyle.setFont(redFont);

		// The sheet name is not checked on import, which always reads the workbook's first sheet.
		Sheet sampleWS = sampleWB.createSheet("Transactions");
		row = sampleWS.createRow(0);
		cell = row.createCell(0);
		cell.setCellValue(resources.getString(R.string.title));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(1);
		cell.setCellValue(resources.getString(R.string.description));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(2);
		cell.setCellValue(resources.getString(R.string.status));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(3);
		cell.setCellValue(resources.getString(R.string.label));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(4);
		cell.setCellValue(resources.getString(R.string.project));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(5);
		cell.setCellValue(resources.getString(R.string.priority));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(6);
		cell.setCellValue(resources.getString(R.string.date));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(7);
		cell.setCellValue(resources.getString(R.string.location));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(8);
		cell.setCellValue(resources.getString(R.string.contact));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(9);
		cell.setCellValue(resources.getString(R.string.starred));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(10);
		cell.setCellValue(resources.getString(R.string.price));
		cell.setCellStyle(headerStyle);

		cell = row.createCell(11);
		cell.setCellValue(resources.getString(R.string.comment));
		cell.setCellStyle(headerStyle);

		// POI widths are in 1/256 of a character, so 7500 gives each of the twelve columns about
		// 29 characters.
		sampleWS.setColumnWidth(0, 7500);
		sampleWS.setColumnWidth(1, 7500);
		sampleWS.setColumnWidth(2, 7500);
		sampleWS.setColumnWidth(3, 7500);
		sampleWS.setColumnWidth(4, 7500);
		sampleWS.setColumnWidth(5, 7500);
		sampleWS.setColumnWidth(6, 7500);
		sampleWS.setColumnWidth(7, 7500);
		sampleWS.setColumnWidth(8, 7500);
		sampleWS.setColumnWidth(9, 7500);
		sampleWS.setColumnWidth(10, 7500);
		sampleWS.setColumnWidth(11, 7500);


		// With the fixed base name this is "sample.xls", and the replacements below leave it
		// unchanged.
		String fileName = sampleFileName + ".xls";

		// Replace invalid characters if any
		fileName = fileName.trim();
		// Each character that file systems commonly reject becomes an underscore; for example, "my
		// file?.xls" would become "my_file_.xls".
		fileName = fileName.replace(" ", "_");
		fileName = fileName.replace("\\", "_");
		fileName = fileName.replace("/", "_");
		fileName = fileName.replace(":", "_");
		fileName = fileName.replace("*", "_");
		fileName = fileName.replace("?", "_");
		fileName = fileName.replace("\"", "_");
		fileName = fileName.replace("'", "_");
		fileName = fileName.replace("<", "_");
		fileName = fileName.replace(">", "_");
		fileName = fileName.replace("|", "_");


		// On R and later nothing is written here. The picker returns a destination later, and
		// createSampleWB writes the sampleWB kept in the field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			SaveTo_WBFile_API30(fileName);
		} else {
			// Without mounted external storage the workbook stays in memory only and the user sees
			// a toast.
			Boolean isSDPresent = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);

			if (!isSDPresent) {
				Toast.makeText(context, R.string.no_sd_card, Toast.LENGTH_SHORT).show();
				return;
			}

			try {
				Toast.makeText(context, R.string.saving, Toast.LENGTH_SHORT).show();

				String directoryPath = Environment.getExternalStorageDirectory()
						.getPath()
						+ File.separator
						+ "ToDo"
						+ File.separator;

				// Create Directory
				File directory = new File(directoryPath);

				if (!directory.exists()) {
					directory.mkdir();
				}

				// Create file object where data will be written
				File newFile = new File(directoryPath + fileName);

				// An existing sample is overwritten, because the FileOutputStream below truncates
				// the file.
				if (!newFile.exists()) {
					// Create file
					newFile.createNewFile();
				}

				// Create fileOutputStream object
				FileOutputStream fileOutputStream = new FileOutputStream(newFile);

				// Write sampleWB to file
				sampleWB.write(fileOutputStream);

				// Close file stream
				fileOutputStream.close();

				// The toast shows the absolute path so the user can find the file and rename a
				// filled-in copy to import.xls.
				Toast.makeText(context, resources.getString(R.string.saved_at) + newFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				// Any failure while creating the folder, file or stream ends up here as a toast of
				// the exception message.
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				System.err.println(e.getStackTrace());
			}
		}
	}

	/**
	 * The pre-R import flow. The button is disabled for the duration, and every exit path, early
	 * returns included, re-enables it.
	 */
	protected void importFile() {
		importButton.setFocusable(false);
		importButton.setEnabled(false);

		Boolean isSDPresent = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);

		// Each early return below re-enables the button itself, because it skips the re-enable
		// lines at the end.
		if (!isSDPresent) {
			Toast.makeText(context, R.string.no_sd_card, Toast.LENGTH_SHORT).show();
			importButton.setFocusableInTouchMode(true);
			importButton.setEnabled(true);
			return;
		}

		// Clearing both views first means the errors view lists only this run's row messages.
		errors.setText("");
		status.setText("");

		try {
			String directoryPath = Environment.getExternalStorageDirectory()
					.getPath()
					+ File.separator
					+ "ToDo"
					+ File.separator;

			// Check Directory
			File directory = new File(directoryPath);

			if (!directory.exists()) {
				Toast.makeText(context, "ToDo directory doesn't exists", Toast.LENGTH_SHORT).show();
				importButton.setFocusableInTouchMode(true);
				importButton.setEnabled(true);
				return;
			}

			File source = new File(directory, importFileName + ".xls");

			if (!source.exists()) {
				Toast.makeText(context, "Import file doesn't exists", Toast.LENGTH_SHORT).show();
				importButton.setFocusableInTouchMode(true);
				importButton.setEnabled(true);
				return;
			}

			// To Read File Content
			readAndImportFile(new FileInputStream(source));
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			System.err.println(e.getStackTrace());
		}
		// Reached after a successful read or an exception, so the button is re-enabled in both
		// cases.
		importButton.setFocusableInTouchMode(true);
		importButton.setEnabled(true);
	}

	/**
	 * Reads the first sheet of a .xls stream and inserts one task per data row. The first iterated
	 * row is treated as the header. Rows with an empty title, unknown status, unknown starred
	 * value or unparseable date add a line to errors and are skipped, while rows inserted before
	 * them stay. All work runs on the calling thread, and the caller's stream is not closed here.
	 */
	void readAndImportFile(FileInputStream currentFileInputStream) {
		try {
			ContentResolver cr = getContentResolver();

			// A stream that is not an OLE2 document makes this throw; the outer catch shows the
			// message and no rows are imported.
			POIFSFileSystem fs = new POIFSFileSystem(currentFileInputStream);

			Workbook receivedWB = new HSSFWorkbook(fs);

			Sheet receivedWS = receivedWB.getSheetAt(0);

			Iterator rows = receivedWS.rowIterator();

			// Created once before the loop, so every task imported in one run gets the same
			// created_date value.
			DateSerializer currentDate = new DateSerializer();

			// rowNumber counts the rows the iterator returns, starting at 1. POI's rowIterator
			// yields only rows stored in the file, so after a fully blank row the numbers in error
			// messages can be lower than the spreadsheet's own row numbers.
			int rowNumber = 0;
			status.setText("Started Reading File");
			while (rows.hasNext()) {
				// Inside the loop this still reaches the status TextView, because the local String
				// status declared below is not yet in scope at this point.
				status.setText("Started Reading File : Row " + (rowNumber + 1));
				HSSFRow row = (HSSFRow) rows.next();
				Iterator cells = row.cellIterator();

				// Incremented before the header check, so the header is row 1 and the first data
				// row reported is row 2.
				rowNumber++;
				// All fields reset to empty for each row, so a cell missing from one row never
				// inherits the previous row's value. The local status shadows the TextView field
				// until the end of the loop body.
				String title = "",
						description = "",
						status = "",
						label = "",
						project = "",
						priority = "",
						dates = "",
						pictures = "",
						locations = "",
						contact = "",
						starred = "",
						price = "",
						comment = "";

				// Skip the header row
				if (rowNumber == 1) {
					continue;
				}
				// Only stored cells are visited, so a column absent from a row keeps its empty
				// default.
				while (cells.hasNext()) {
					HSSFCell cell = (HSSFCell) cells.next();

					// Cells are mapped by their column index, which must match the header order
					// written in createSampleFile. A blank cell is not stored, and its field stays
					// empty.
					switch (cell.getColumnIndex()) {
						case 0: {
							// cell.toString() returns a numeric cell's double form, so a title
							// typed as the number 7 is stored as "7.0".
							title = cell.toString().trim();
						}
						break;
						case 1: {
							description = cell.toString().trim();
						}
						break;
						case 2: {
							status = cell.toString().trim();
						}
						break;
						case 3: {
							label = cell.toString().trim();
						}
						break;
						case 4: {
							project = cell.toString().trim();
						}
						break;
						case 5: {
							priority = cell.toString().trim();
						}
						break;
						case 6: {
							// A date cell is written in the text form parsed below.
							if (cell.getCellTypeEnum() == CellType.NUMERIC && HSSFDateUtil.isCellDateFormatted(cell)) {
								// A genuine date cell is turned into the same "MM-dd-yyyy HH:mm"
								// text that text cells must use, so both take the same parsing
								// path below.
								dates = new SimpleDateFormat("MM-dd-yyyy HH:mm").format(cell.getDateCellValue());
							} else {
								dates = cell.toString().trim();
							}
						}
						break;
						case 7: {
							locations = cell.toString().trim();
						}
						break;
						case 8: {
							contact = cell.toString().trim();
						}
						break;
						case 9: {
							starred = cell.toString().trim();
						}
						break;
						case 10: {
							price = cell.toString().trim();
						}
						break;
						case 11: {
							comment = cell.toString().trim();
						}
						break;
					}
				}

				// Logs every parsed field of the row before validation, including rows that are
				// about to be rejected.
				Log.i("Tag", title + ", " + description + ", " + status + ", " + label + ", " + project + ", " + priority + ", " + dates + ", " + pictures + ", " + locations + ", " + contact + ", " + starred + ", " + price + ", " + comment);

				// For title
				if (title.trim().length() == 0) {
					// Messages are appended to the view's current text, so errors from all rows
					// build up in a single list.
					errors.setText(errors.getText() + " \n Row No. " + (rowNumber) + ": Invalid Title");
					continue;
				}

				// An empty status means not started. Other values must match a localized status
				// string, ignoring case and outer spaces, so a file written in a different app
				// language fails with Invalid Status.
				int taskStatus = Utils.TASK_STATE_NOT_STARTED;
				if (status.trim().length() == 0
						|| status.trim().equalsIgnoreCase(resources.getString(R.string.status_not_started).trim())) {
					taskStatus = Utils.TASK_STATE_NOT_STARTED;
				} else if (status.trim().equalsIgnoreCase(resources.getString(R.string.status_under_progress).trim())) {
					taskStatus = Utils.TASK_STATE_UNDER_PROGRESS;
				} else if (status.trim().equalsIgnoreCase(resources.getString(R.string.status_completed).trim())) {
					taskStatus = Utils.TASK_STATE_COMPLETED;
				} else {
					errors.setText(errors.getText() + " \n Row No. " + (rowNumber) + ": Invalid Status");
					continue;
				}

				// An empty cell means not starred; only the localized yes or no words are
				// accepted, ignoring case.
				int isStarred = Utils.TASK_STARRED_NO;

				if (starred.trim().length() == 0) {
					isStarred = Utils.TASK_STARRED_NO;
				} else if (starred.trim().equalsIgnoreCase(resources.getString(R.string.yes).trim())) {
					isStarred = Utils.TASK_STARRED_YES;
				} else if (starred.trim().equalsIgnoreCase(resources.getString(R.string.no).trim())) {
					isStarred = Utils.TASK_STARRED_NO;
				} else {
					errors.setText(errors.getText() + " \n Row No. " + (rowNumber) + ": Invalid Starred Value");
					continue;
				}

				// Update task data table and then update task id to its
				// respective tables
				ContentValues updateTaskData = new ContentValues();

				// Add title
				updateTaskData.put("title", title);

				// Add description
				updateTaskData.put("description", description);

				// Add status
				updateTaskData.put("status", taskStatus);

				// Add project
				updateTaskData.put("project_id", getProjectId(project));

				// Add label
				updateTaskData.put("label_id", getLabelId(label));

				// Add priority
				updateTaskData.put("priority_id", getPriorityId(priority));

				// Reminder date
				updateTaskData.put("reminder_date", 0);

				// Location: name on the first line, "lat,long" on the second
				String loc_lat = "", loc_long = "", loc_name = "";

				// The cell holds a name on its first line and "lat,long" on its second. For
				// example, "Office" followed by "12.3,45.6" gives name Office, lat 12.3 and long
				// 45.6; a second line without a comma leaves lat and long empty.
				if (locations != null && locations.trim().length() > 0) {
					if (locations.contains("\n")) {
						String[] locationArray = locations.split("\n");
						if (locationArray.length > 1) {
							try {
								loc_name = locationArray[0];
							} catch (Exception e) {
								loc_name = "";
							}
							try {
								String[] lat_long = locationArray[1].split(",");
								if (lat_long.length > 1) {
									loc_lat = lat_long[0];
									loc_long = lat_long[1];
								}
							} catch (Exception e) {
								loc_lat = "";
								loc_long = "";
							}
						} else if (locationArray.length == 1) {
							loc_name = locationArray[0];
						} else {
							loc_name = locations;
						}
					} else {
						loc_name = locations;
					}
				}

				// Latitude and longitude are stored as text exactly as split, without any numeric
				// check.
				updateTaskData.put("loc_lat", loc_lat);
				updateTaskData.put("loc_long", loc_long);
				updateTaskData.put("location_name", loc_name);

				// Add Contact id
				updateTaskData.put("contact_id", getContactId(contact));

				// The starred value is added after the location and contact lookups, which may
				// have inserted new rows even if the task insert later fails.
				updateTaskData.put("is_starred", isStarred);

				// -1 means no amount. The price cell may hold an amount line, a quantity line, or
				// both on separate lines. The localized label text, with or without the colon
				// Export writes after it, is removed and the rest is parsed, e.g. "<amount
				// label>: 12.50" gives 12.5. A line containing both labels counts as an amount.
				// Quantity is kept as the trimmed remainder.
				double amount = -1;
				String quantity = "";
				// Stripping the colons first means both the "label:" and the bare "label" forms
				// reduce to the same text before the contains checks. A numeric price cell becomes
				// text such as "12.5" with no label, so amount stays -1 and quantity stays empty.
				price = price.replace(getString(R.string.amount) + ":", getString(R.string.amount)).replace(getString(R.string.quantity) + ":", getString(R.string.quantity));
				if (price != null && price.trim().length() > 0) {
					if (price.contains("\n")) {
						String priceValues[] = price.split("\n");
						// Only the first two lines are examined; any third line is ignored.
						if (priceValues.length > 1) {
							if (priceValues[0].contains(getString(R.string.amount))) {
								String amountText = priceValues[0].replace(getString(R.string.amount), "");
								try {
									amount = Double.parseDouble(amountText.trim());
								} catch (Exception e) {

								}
							} else if (priceValues[0].contains(getString(R.string.quantity))) {
								quantity = priceValues[0].replace(getString(R.string.quantity), "");
							}
							// Whatever the first line set, an amount found on the second line
							// resets amount to -1 before parsing, so an unparseable second amount
							// leaves -1 rather than keeping the first value.
							if (priceValues[1].contains(getString(R.string.amount))) {
								String amountText = priceValues[1].replace(getString(R.string.amount), "");
								// An amount on the second line replaces the first one
								amount = -1;
								try {
									amount = Double.parseDouble(amountText.trim());
								} catch (Exception e) {

								}
							} else if (priceValues[1].contains(getString(R.string.quantity))) {
								quantity = priceValues[1].replace(getString(R.string.quantity), "");
							}
						} else {
							// A single element here means the only newline was trailing, so the
							// whole text is treated as one line.
							if (price.contains(getString(R.string.amount))) {
								String amountText = price.replace(getString(R.string.amount), "");
								try {
									amount = Double.parseDouble(amountText.trim());
								} catch (Exception e) {

								}
							} else if (price.contains(getString(R.string.quantity))) {
								quantity = price.replace(getString(R.string.quantity), "");
							}
						}
					} else {
						// An amount that fails to parse is silently left at -1 rather than
						// rejecting the row.
						if (price.contains(getString(R.string.amount))) {
							String amountText = price.replace(getString(R.string.amount), "");
							try {
								amount = Double.parseDouble(amountText.trim());
							} catch (Exception e) {

							}
						} else if (price.contains(getString(R.string.quantity))) {
							quantity = price.replace(getString(R.string.quantity), "");
						}
					}
				}

				// Both values are always written, so a task without a price gets amount -1 and an
				// empty quantity.
				updateTaskData.put("amount", amount);
				updateTaskData.put("quantity", quantity.trim());

				// Add dates
				if (dates.length() > 0 && !dates.trim().equalsIgnoreCase("0")) {
					try {
						dates = dates.trim();

						// Collapses runs of up to three spaces and removes spaces around the
						// separators, so "MM - dd - yyyy  HH : mm" in that shape becomes
						// "MM-dd-yyyy HH:mm" and matches the parse pattern.
						dates = dates.replace("   ", " ");
						dates = dates.replace("  ", " ");
						dates = dates.replace(" -", "-");
						dates = dates.replace("- ", "-");
						dates = dates.replace(" :", ":");
						dates = dates.replace(": ", ":");

						// A date with no time part gets midnight appended, so "MM-dd-yyyy" text
						// still matches the full pattern.
						if (!dates.contains(":")) {
							dates = dates + " 00:00";
						}

						// SimpleDateFormat is lenient by default, so out-of-range fields roll
						// over; for example, month 13 becomes January of the next year instead of
						// failing.
						SimpleDateFormat sf = new SimpleDateFormat("MM-dd-yyyy HH:mm");

						Date date = sf.parse(dates);

						// Calendar uses the device's default time zone and locale. MONTH is
						// zero-based and is passed to DateSerializer unchanged.
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						int year = cal.get(Calendar.YEAR);
						int month = cal.get(Calendar.MONTH);
						int day = cal.get(Calendar.DAY_OF_MONTH);
						int hour = cal.get(Calendar.HOUR_OF_DAY);
						int minute = cal.get(Calendar.MINUTE);

						// Date
						DateSerializer ds = new DateSerializer(year, month, day, hour, minute);
						updateTaskData.put("task_date", ds.getSerializedDate() + "");
					} catch (Exception e) {
						// A parse failure skips the whole row, so no task is inserted for it.
						errors.setText(errors.getText() + " \n Row No. " + (rowNumber) + ": Invalid Date - " + e.getMessage());
						e.printStackTrace();
						continue;
					}
				} else {
					// Written as the number 0, while a parsed date is written as the string form
					// of the serialized value.
					updateTaskData.put("task_date", 0);
				}

				// Add created date
				updateTaskData.put("created_date", currentDate.getSerializedDate());

				// Add task
				Uri taskUri = cr.insert(TaskOM.CONTENT_URI, updateTaskData);

				// Get the task id and add respective records for
				// respective tables
				long taskId;
				try {
					// The new row's id is taken from the second path segment of the returned Uri;
					// a path such as /task/42 gives 42. A null Uri or a shorter path throws, so
					// the row reports the comment error and its comments are skipped.
					taskId = Long.parseLong(taskUri.getPathSegments().get(1).trim());
				} catch (Exception e) {
					errors.setText(errors.getText() + " \n Row No. " + (rowNumber) + ": Could not add comments to task");
					continue;
				}

				if (comment != null && comment.trim().length() > 0) {
					// Create entry in Comment table
					if (taskId == -1) {
						errors.setText(errors.getText() + " \n Row No. " + (rowNumber) + ": Could not add comments to task");
					} else {
						// Each non-blank line of a multi-line cell becomes its own comment row,
						// untrimmed. A single-line comment is inserted as one row.
						if (comment.contains("\n")) {
							String[] commentArray = comment.split("\n");
							for (int i = 0; i < commentArray.length; i++) {
								if (commentArray[i].trim().length() > 0) {
									ContentValues updateCommentData = new ContentValues();

									// Setting column
									updateCommentData.put("comment", commentArray[i]);
									updateCommentData.put("task_id", taskId);

									cr.insert(CommentOM.CONTENT_URI, updateCommentData);
								}
							}
						} else {
							ContentValues updateCommentData = new ContentValues();

							// Setting column
							updateCommentData.put("comment", comment);
							updateCommentData.put("task_id", taskId);

							cr.insert(CommentOM.CONTENT_URI, updateCommentData);
						}
					}
				}
			}

			// Runs only if the loop completed without an uncaught exception; an exception before
			// this point skips the widget refresh for rows already inserted.
			updateWidget();
			Log.i("Tag", "Read Last Row No. : " + rowNumber);
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			System.err.println(e.getStackTrace());
		}
		// Runs after success or failure, and also clears the disabled state that importFile set;
		// on the picker path the button was never disabled.
		status.setText("Completed Reading File");
		importButton.setFocusableInTouchMode(true);
		importButton.setEnabled(true);
	}

	/**
	 * True only for the MEDIA_MOUNTED_READ_ONLY state; any other state, including fully mounted,
	 * gives false.
	 */
	public static boolean isExternalStorageReadOnly() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	/**
	 * True only when the storage state is exactly MEDIA_MOUNTED.
	 */
	public static boolean isExternalStorageAvailable() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 for a blank name. Otherwise it looks up a non-deleted label by name, ignoring
	 * ASCII case. On a miss it inserts one with the default color and queries again, so the id
	 * returned is the new row's. Repeated names in a file therefore share one label.
	 */
	long getLabelId(String label) {
		if (label == null || label.trim().length() == 0) {
			return 0;
		}
		Cursor labelCursor;
		// Rows flagged as deleted are excluded, so a name matching only a deleted label creates a
		// fresh label instead of reviving the old one.
		String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
		where += " AND name = ? COLLATE NOCASE";
		String orderBy = "name ASC";
		labelCursor = this.managedQuery(LabelOM.CONTENT_URI, LabelsList.PROJECTION, where, new String[]{label}, orderBy);
		if (labelCursor.getCount() > 0) {
			labelCursor.moveToFirst();
			return labelCursor.getLong(labelCursor.getColumnIndex("_id"));
		} else {
			// The insert's returned Uri is ignored; the id comes from the second query, which
			// relies on the new row matching the same where clause.
			ContentValues updateLabelData = new ContentValues();
			updateLabelData.put("name", label);
			updateLabelData.put("color", Utils.DEFAULT_COLOR);
			getContentResolver().insert(LabelOM.CONTENT_URI, updateLabelData);
			labelCursor = this.managedQuery(LabelOM.CONTENT_URI, LabelsList.PROJECTION, where, new String[]{label}, orderBy);
			labelCursor.moveToFirst();
			return labelCursor.getLong(labelCursor.getColumnIndex("_id"));
		}
	}

	/**
	 * Same lookup-or-create steps as getLabelId, applied to projects: 0 for blank, a
	 * case-insensitive match among non-deleted rows, otherwise insert with the default color and
	 * query again.
	 */
	long getProjectId(String name) {
		if (name == null || name.trim().length() == 0) {
			return 0;
		}
		Cursor projectCursor;
		String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
		where += " AND name = ? COLLATE NOCASE";
		String orderBy = "name ASC";
		projectCursor = this.managedQuery(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, where, new String[]{name}, orderBy);
		if (projectCursor.getCount() > 0) {
			projectCursor.moveToFirst();
			return projectCursor.getLong(projectCursor.getColumnIndex("_id"));
		} else {
			ContentValues updateProjectData = new ContentValues();
			updateProjectData.put("name", name);
			updateProjectData.put("color", Utils.DEFAULT_COLOR);
			getContentResolver().insert(ProjectOM.CONTENT_URI, updateProjectData);
			projectCursor = this.managedQuery(ProjectOM.CONTENT_URI, ProjectsList.PROJECTION, where, new String[]{name}, orderBy);
			projectCursor.moveToFirst();
			return projectCursor.getLong(projectCursor.getColumnIndex("_id"));
		}
	}

	/**
	 * Same lookup-or-create steps as getLabelId, applied to priorities. Unknown priority names
	 * become new priorities rather than rejecting the row.
	 */
	long getPriorityId(String name) {
		if (name == null || name.trim().length() == 0) {
			return 0;
		}
		Cursor priorityCursor;
		String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
		where += " AND name = ? COLLATE NOCASE";
		String orderBy = "name ASC";
		priorityCursor = this.managedQuery(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, where, new String[]{name}, orderBy);
		if (priorityCursor.getCount() > 0) {
			priorityCursor.moveToFirst();
			return priorityCursor.getLong(priorityCursor.getColumnIndex("_id"));
		} else {
			ContentValues updatePriorityData = new ContentValues();
			updatePriorityData.put("name", name);
			updatePriorityData.put("color", Utils.DEFAULT_COLOR);
			getContentResolver().insert(PriorityOM.CONTENT_URI, updatePriorityData);
			priorityCursor = this.managedQuery(PriorityOM.CONTENT_URI, PriorityList.PROJECTION, where, new String[]{name}, orderBy);
			priorityCursor.moveToFirst();
			return priorityCursor.getLong(priorityCursor.getColumnIndex("_id"));
		}
	}

	/**
	 * Matches a contact on first name only, ignoring case. A match returns the existing id and
	 * ignores the second line of the cell. On a miss it creates a contact with that first name,
	 * the second line stored in the contact column, and the default color.
	 */
	long getContactId(String name) {
		if (name == null || name.trim().length() == 0) {
			return 0;
		}
		String note = "";
		// Name on the first line, contact details on the second
		if (name.contains("\n")) {
			String names[] = name.split("\n");
			if (names.length > 1) {
				name = names[0];
				note = names[1];
			} else if (names.length == 1) {
				name = names[0];
			}
		}
		Cursor contactCursor;
		String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
		where += " AND fname = ? COLLATE NOCASE";
		String orderBy = "fname ASC ";
		contactCursor = this.managedQuery(ContactOM.CONTENT_URI, CONTACT_PROJECTION, where, new String[]{name}, orderBy);
		if (contactCursor.getCount() > 0) {
			contactCursor.moveToFirst();
			return contactCursor.getLong(contactCursor.getColumnIndex("_id"));
		} else {
			ContentValues updateContactData = new ContentValues();
			updateContactData.put("fname", name);
			updateContactData.put("contact", note);

			updateContactData.put("color", Utils.DEFAULT_COLOR);

			getContentResolver().insert(ContactOM.CONTENT_URI, updateContactData);

			contactCursor = this.managedQuery(ContactOM.CONTENT_URI, CONTACT_PROJECTION, where, new String[]{name}, orderBy);
			contactCursor.moveToFirst();
			return contactCursor.getLong(contactCursor.getColumnIndex("_id"));
		}
	}

	/**
	 * Sends an ACTION_APPWIDGET_UPDATE broadcast carrying every current WidgetProvider instance
	 * id, so the placed widgets refresh to show the imported tasks. With no widgets placed, the id
	 * array is empty.
	 */
	void updateWidget() {
		Intent intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
	}

	/**
	 * The home item closes the screen, the same as the toolbar's navigation click.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Upgraded users get the ad area hidden. Otherwise, on the first resume only, it initializes
	 * the ads SDK, inflates an ad view, keeps it hidden until an ad loads, and requests an ad. Any
	 * exception is swallowed, so ad problems never stop the screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.ad_layout);
			boolean isUpgraded = Preferences.getIsUpgraded(context);
			if (isUpgraded) {
				layout.setVisibility(View.GONE);
			} else {
				if (!isAdLoaded) {
					MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
						@Override
						public void onInitializationComplete(InitializationStatus initializationStatus) {
						}
					});

					layout.setVisibility(View.VISIBLE);
					LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View adLayoutView = layoutInflater.inflate(R.layout.ad_layout, null);
					layout.addView(adLayoutView);

					final AdView mAdView = (AdView) adLayoutView.findViewById(R.id.adView);
					// Hidden until onAdLoaded, so a failed load never leaves an empty banner in
					// the layout.
					mAdView.setVisibility(View.GONE);
					mAdView.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							mAdView.setVisibility(View.VISIBLE);
						}

						// The first failure triggers one new request; once isAdLoadFailedOnce is
						// set, later failures only hide the view.
						public void onAdFailedToLoad(int errorCode) {
							if (!isAdLoadFailedOnce) {
								AdRequest adRequest = new AdRequest.Builder().build();
								mAdView.loadAd(adRequest);
							}
							isAdLoadFailedOnce = true;
							mAdView.setVisibility(View.GONE);
							return;
						}
					});
					AdRequest adRequest = new AdRequest.Builder().build();
					mAdView.loadAd(adRequest);
					isAdLoaded = true;
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Opens the system save picker for a .xls document, suggesting the sanitized name. The write
	 * happens later in onActivityResult, so nothing is saved if the user cancels.
	 */
	private void SaveTo_WBFile_API30(String fileName) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/vnd.ms-excel");
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// The initial location hint is an extra that was added in API 26, so it is only set
			// from that level on.
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
		}
		startActivityForResult(intent, REQUEST_PERMISSION_SETTING_ANDROID_WB_R_WRITE);
	}

	/**
	 * Keeps the built workbook through a configuration change while the picker is open, so
	 * createSampleWB can still write it after onCreate runs again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return sampleWB;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Each branch requires RESULT_OK and a non-null data Uri; a cancelled picker does nothing.
		if (requestCode == REQUEST_PERMISSION_SETTING_ANDROID_WB_R_WRITE) {
			if (resultCode == Activity.RESULT_OK && resultData.getData() != null) {
				Uri uri = resultData.getData();
				createSampleWB(uri);
			}
		} else if (requestCode == REQUEST_PERMISSION_SETTING_ANDROID_R_READ) {
			if (resultCode == Activity.RESULT_OK && resultData.getData() != null) {
				Uri uri = resultData.getData();
				readFileContent(uri);
			}
		}
	}

	/**
	 * Writes the retained sampleWB to the picked document through a write-mode file descriptor. An
	 * IOException is only printed to the log, with no toast to the user.
	 */
	private void createSampleWB(Uri uri) {
		try {
			ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
			if (pfd != null) {
				FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
				sampleWB.write(fileOutputStream);
				fileOutputStream.close();
				pfd.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a picker for any openable file. Files that are not .xls are rejected only later, when
	 * POI fails to parse them in readAndImportFile.
	 */
	void readFileRequest() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
		}
		startActivityForResult(intent, REQUEST_PERMISSION_SETTING_ANDROID_R_READ);
	}

	/**
	 * Opens the picked document read-only and passes a stream over its descriptor to
	 * readAndImportFile, closing the descriptor afterwards.
	 */
	void readFileContent(Uri uri) {
		try {
			ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
			if (pfd != null) {
				FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
				// readAndImportFile catches its own exceptions, so the descriptor is closed here
				// even when the import fails partway.
				readAndImportFile(fileInputStream);
				pfd.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
