/*
 * Shows a form for creating a new label or editing an existing one, and writes the result through
 * the content resolver at LabelOM.CONTENT_URI. onCreate fills the form from the row named by the
 * "_id" extra and sets is_update, Id, parentId and color; the two picker dialogs change color and
 * parentId in place; saveLabel validates the name and then inserts or updates. Deleting first
 * looks for live child labels and, if there are any, asks whether to detach or delete them. Parent
 * choices are limited to top-level labels, and a label that already has children cannot pick a
 * parent, so nesting stays one level deep.
 */
package com.norvador.android.todo.add;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.norvador.android.todo.R;
import com.norvador.android.todo.Utils;
import com.norvador.android.todo.adapter.SimpleArrayAdapterColorList;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.LabelOM;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity for adding Label or edit existing Label
 */
public class AddLabel extends AppCompatActivity {

	/**
	 * Becomes true only when the "_id" extra matches a row that is not marked deleted; Id then
	 * holds that row's key and is used by delete, save and the parent-list exclusion. Otherwise Id
	 * stays 0.
	 */
	boolean is_update = false;
	long Id = 0;
	/**
	 * A value of 0 means no parent; the no-parent button and the detach-children branch of
	 * showChildDeletePrompt both write 0.
	 */
	long parentId = 0;

	/**
	 * Stored as-is in the color column and passed to setColorFilter, so it is a packed color int
	 * rather than a resource id.
	 */
	int color = Utils.DEFAULT_COLOR;

	TextView colorName;
	TextView parentName;
	EditText name;
	EditText description;
	ImageView colorView;
	/**
	 * Maps display name to color value; used both to fill the color picker and to turn a stored
	 * color back into its name.
	 */
	Map<String, Integer> colorsMap;

	private Resources myResources;
	LinearLayout parentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_label);

		final Intent intent = getIntent();

		// Gives the activity a data URI when none was supplied, so the alternative-action intent
		// built in onCreateOptionsMenu always has one.
		if (intent.getData() == null) {
			intent.setData(LabelOM.CONTENT_URI);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(R.string.labels);
		myResources = getResources();

		colorsMap = Utils.getColors();

		parentLayout = (LinearLayout) findViewById(R.id.parent_layout);
		name = (EditText) findViewById(R.id.name);

		description = (EditText) findViewById(R.id.description);
		parentName = (TextView) findViewById(R.id.parent);
		colorName = (TextView) findViewById(R.id.color_name);
		colorView = (ImageView) findViewById(R.id.color_view);

		colorView.setImageResource(R.drawable.circle);

		colorName.setText(Utils.DEFAULT_COLOR_NAME);
		colorView.setColorFilter(Utils.DEFAULT_COLOR);

		colorName.setPadding(0, 0, 0, 0);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) colorView
				.getLayoutParams();
		// The top margin is computed by Utils.getDipsFromPixel from 4, so the swatch sits slightly
		// lower next to its label.
		params.topMargin = Utils.getDipsFromPixel(4, getBaseContext());
		colorView.setLayoutParams(params);

		((RelativeLayout) findViewById(R.id.color_item_layout))
				.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);

		colorName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorsList();
			}
		});
		colorView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorsList();
			}
		});
		parentName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showParentLabelsList();
			}
		});

		// The id arrives as a string extra and is bound as a selection argument. If the row is
		// missing or marked deleted, the cursor is empty, is_update stays false and the form stays
		// blank, so saving inserts a new label.
		if (intent.hasExtra("_id")) {
			String lid = getIntent().getStringExtra("_id");
			final String[] fields = { "_id", "name",
					"description", "color",
					"parent_label_id", "modified_date" };
			String where = " ( is_deleted IS NULL  OR is_deleted != "
					+ Utils.IS_DELETED + " ) "
					+ " AND _id = ?";

			Cursor cur = getContentResolver().query(LabelOM.CONTENT_URI,
					fields, where, new String[] { lid }, "name ASC");

			if (cur.getCount() > 0) {
				cur.moveToFirst();
				is_update = true;
				Id = cur.getLong(cur.getColumnIndex("_id"));
				Log.i("Tag", "ID:" + Id);
				name.setText(cur.getString(cur.getColumnIndex("name")));
				description.setText(cur.getString(cur
						.getColumnIndex("description")));
				parentId = cur.getInt(cur
						.getColumnIndex("parent_label_id"));
				// A second lookup for the parent's name. When parentId is 0 the query matches
				// nothing here, and parentName stays empty.
				String pwhere = "_id = " + parentId;
				Cursor pcur = getContentResolver().query(LabelOM.CONTENT_URI,
						fields, pwhere, null, "name ASC");
				for (int i = 0; i < pcur.getCount(); i++) {
					pcur.moveToPosition(i);
					if (pcur.getLong(pcur.getColumnIndex("_id")) == parentId) {
						parentName.setText(pcur.getString(pcur
								.getColumnIndex("name")));
						break;
					}
				}
				try {
					pcur.close();
				} catch (Exception e) {
				}
				color = cur.getInt(cur.getColumnIndex("color"));
				boolean is_color_present = false;
				// The loop does not break, so if two names share a value the last one in map order
				// is shown. A value found in no entry falls through to the "custom" text below.
				for (Map.Entry<String, Integer> colorEntry : colorsMap.entrySet()) {
					if (colorEntry.getValue() == color) {
						colorName.setText(colorEntry.getKey());
						colorView.setColorFilter(color);
						is_color_present = true;
					}
				}
				if (!is_color_present) {
					colorName.setText(R.string.custom);
					colorView.setColorFilter(color);
				}
				TextView date_modified = (TextView) findViewById(R.id.last_edit_date);
				date_modified.setText("Modified Date : "
						+ cur.getString(cur
								.getColumnIndex("modified_date")));
			}
			try {
				cur.close();
			} catch (Exception e) {
			}
		}
		// A label that already has live children must not become a child itself. Tapping the
		// parent field therefore shows an error instead of opening the list.
		if (is_update) {

			String where = "parent_label_id = " + Id + " AND ( is_deleted IS NULL OR is_deleted != " + Utils.IS_DELETED + " )";
			final String[] ccfields = { "_id", "name",
					"color" };
			Cursor childCur = getContentResolver().query(LabelOM.CONTENT_URI,
					ccfields, where, null, "name ASC");
			if (childCur.getCount() > 0) {
				// Replaces the showParentLabelsList listener set earlier in onCreate.
				parentName.setOnClickListener(null);
				parentName.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Snackbar snackbar = Snackbar.make(parentLayout,
								R.string.parent_cannot_be_child,
								Snackbar.LENGTH_LONG).setAction("Action",
								null);
						View snackbarView = snackbar.getView();
						snackbarView.setBackgroundColor(getResources()
								.getColor(R.color.snackbar_bg_error));
						TextView textView = (TextView) snackbarView
								.findViewById(R.id.snackbar_text);
						textView.setTextColor(getResources().getColor(
								R.color.snackbar_text_error));
						snackbar.show();
					}
				});
			}
			try {
				childCur.close();
			} catch (Exception e) {
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps items from being added twice when the menu is built again.
		menu.clear();

		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.task_option_menu, menu);

		// Generate any additional actions that can be performed on the
		// overall list. In a normal install, there are no additional
		// actions found here, but this allows other applications to extend
		// our menu with their own actions.
		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, AddTask.class), null,
				intent, 0, null);

		// A new label has no row yet (Id is 0), so delete is hidden.
		if (!is_update) {
			MenuItem mi = menu.findItem(R.id.menu_delete);
			mi.setEnabled(false);
			mi.setVisible(false);
		}
		MenuItem mi = menu.findItem(R.id.menu_save);
		mi.setEnabled(true);
		mi.setVisible(true);

		// Share is hidden for labels in every case.
		mi = menu.findItem(R.id.menu_share);
		mi.setEnabled(false);
		mi.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_delete:
			deleteLabel(Id);
			return true;
		case R.id.menu_save:
			saveLabel();
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Collects the ids of live children (parent_label_id equal to lid, not marked deleted). With
	 * none, the label is deleted at once and the screen closes. Otherwise the choice is handed to
	 * showChildDeletePrompt along with those ids.
	 */
	void deleteLabel(long lid) {
		String wh = "parent_label_id = " + lid + " AND ( is_deleted IS NULL OR is_deleted != " + Utils.IS_DELETED + " )";
		final String[] ffields = { "_id", "name", "color" };
		Cursor curr = getContentResolver().query(LabelOM.CONTENT_URI, ffields,
				wh, null, "name ASC");
		int childCount = curr.getCount();
		ArrayList<Long> idList = new ArrayList<Long>();
		for (int k = 0; k < childCount; k++) {
			curr.moveToPosition(k);
			idList.add(curr.getLong(curr.getColumnIndex("_id")));
		}
		try {
			curr.close();
		} catch (Exception e) {
		}
		if (childCount > 0)
			showChildDeletePrompt(lid, idList);
		else {
			Uri uri = ContentUris.withAppendedId(LabelOM.CONTENT_URI, lid);
			getContentResolver().delete(uri, null, null);
			finish();
		}
	}

	/**
	 * Choice 0 sets parent_label_id to "0" on every row whose parent is Id, then deletes the
	 * parent. That update's where clause has no is_deleted filter, so it also touches rows already
	 * marked deleted. Choice 1 deletes each child collected in idList, which holds only live ones,
	 * and then the parent. Both choices finish the activity.
	 */
	void showChildDeletePrompt(final long Id, final ArrayList<Long> idList) {
		final CharSequence[] items = { "Delete Only Parent", "Delete Child Also" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.Default_Popup);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					ContentValues values = new ContentValues();
					values.put("parent_label_id", "0");
					// Children are detached before the parent is deleted, so their parent_label_id
					// never points to the removed row.
					String where = "parent_label_id = " + Id;
					getContentResolver().update(LabelOM.CONTENT_URI, values,
							where, null);
					Uri uri = ContentUris.withAppendedId(
							LabelOM.CONTENT_URI, Id);
					getContentResolver().delete(uri, null, null);
					finish();

				} else if (item == 1) {
					for (int m = 0; m < idList.size(); m++) {

						Uri uri = ContentUris.withAppendedId(
								LabelOM.CONTENT_URI, idList.get(m));
						getContentResolver().delete(uri, null, null);

					}
					Uri uri = ContentUris.withAppendedId(LabelOM.CONTENT_URI,
							Id);
					getContentResolver().delete(uri, null, null);
					finish();
				}
			}
		});
		builder.show();
	}

	/**
	 * Runs three steps in order: the trimmed name must not be empty, it must not match another
	 * live label, and only then is the row inserted or updated and the activity finished. Each
	 * failed check shows a snackbar and returns, leaving the form open.
	 */
	public void saveLabel() {

		String label_name = name.getText().toString().trim();
		if (label_name.length() == 0) {
			Snackbar snackbar = Snackbar.make(parentLayout,
					R.string.label_name_empty, Snackbar.LENGTH_LONG).setAction(
					"Action", null);
			View snackbarView = snackbar.getView();
			snackbarView.setBackgroundColor(getResources().getColor(
					R.color.snackbar_bg_error));
			TextView textView = (TextView) snackbarView
					.findViewById(R.id.snackbar_text);
			textView.setTextColor(getResources().getColor(
					R.color.snackbar_text_error));
			snackbar.show();
			return;
		}

		final String[] cqfields = { "_id" };
		// COLLATE NOCASE makes the check case-insensitive, so "Work" is rejected when "work"
		// already exists.
		String cwhere = " ( is_deleted IS NULL  OR is_deleted != "
				+ Utils.IS_DELETED + " ) "
				+ " AND name = ? COLLATE NOCASE";
		if (is_update) {
			// Leaving out the label's own row lets it be saved again with an unchanged name.
			cwhere = cwhere + " AND _id != " + Id;
		}
		Cursor clabs = getContentResolver().query(LabelOM.CONTENT_URI,
				cqfields, cwhere, new String[] { label_name }, "name ASC");
		if (clabs.getCount() > 0) {
			try {
				clabs.close();
			} catch (Exception e) {
			}
			Snackbar snackbar = Snackbar.make(parentLayout,
					R.string.label_name_exists, Snackbar.LENGTH_LONG)
					.setAction("Action", null);
			View snackbarView = snackbar.getView();
			snackbarView.setBackgroundColor(getResources().getColor(
					R.color.snackbar_bg_error));
			TextView textView = (TextView) snackbarView
					.findViewById(R.id.snackbar_text);
			textView.setTextColor(getResources().getColor(
					R.color.snackbar_text_error));
			snackbar.show();
			return;
		} else {
			try {
				clabs.close();
			} catch (Exception e) {
			}
		}

		DateSerializer dt_ser = new DateSerializer();
		ContentValues values = new ContentValues();
		values.put("name", label_name);

		values.put("color", color);
		// The value comes from the parent picker. It stays 0 when no parent was chosen.
		values.put("parent_label_id", parentId);

		// The description is stored untrimmed, unlike the name.
		values.put("description", description.getText().toString());

		if (is_update) {
			Uri uri = ContentUris.withAppendedId(LabelOM.CONTENT_URI, Id);
			getContentResolver().update(uri, values, null, null);

		} else {
			// created_date is written only on insert, so an edit keeps the original creation date.
			values.put("created_date", dt_ser.getSerializedDate());

			getContentResolver().insert(LabelOM.CONTENT_URI, values);

		}
		finish();

	}

	/**
	 * Shows colorsMap in a list dialog, passing the current color to the adapter. A row whose view
	 * carries both the color_name and color_value tags updates color, the name text and the
	 * swatch. Any other row only closes the dialog.
	 */
	void showColorsList() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_list_layout,
				(ViewGroup) findViewById(R.id.list_layout));

		final AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.Default_Popup);
		builder.setView(layout);
		final Dialog dialog = builder.create();

		ListView llist = ((ListView) layout.findViewById(R.id.list));
		llist.setAdapter(new SimpleArrayAdapterColorList(this,
				R.layout.color_item, colorsMap, R.drawable.circle, color));
		llist.setDividerHeight(0);

		llist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				if (view.getTag(R.string.color_name) != null
						&& view.getTag(R.string.color_value) != null) {
					// The tag is turned into text and parsed, so it must hold a decimal int; for
					// example "-65536" gives color -65536.
					color = Integer.parseInt(view
							.getTag(R.string.color_value).toString().trim());
					colorName.setText(view.getTag(R.string.color_name)
							.toString());
					colorView.setColorFilter(color);
					dialog.dismiss();

				} else
					dialog.dismiss();

			}
		});
		Button customButton = ((Button) layout.findViewById(R.id.yes_button));
		Button cancelButton = ((Button) layout.findViewById(R.id.no_button));
		customButton.setText(R.string.custom);
		cancelButton.setText(R.string.cancel);
		customButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens the custom chooser seeded with the current color, then closes this list.
				showCustomColor();
				dialog.dismiss();
			}

		});
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});

		dialog.show();
	}

	/**
	 * Shows a HoloColorChooser that starts at the current color. OK copies its color into color
	 * and labels the choice "custom". Cancel does nothing, so the previous color stays.
	 */
	void showCustomColor() {
		final HoloColorChooser dialog = new HoloColorChooser(this, color,
				myResources.getString(R.string.pick_bg_color));
		dialog.setButton(myResources.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int whichButton) {

						color = dialog.getColor();
						colorName.setText(R.string.custom);
						colorView.setColorFilter(color);
					}
				});
		dialog.setButton3(myResources.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int whichButton) {

					}
				});
		dialog.show();
	}

	void showParentLabelsList() {
		// Only top-level labels are offered: not deleted, and with a parent of 0, NULL or empty
		// string. When editing, the label itself is left out.
		String where = " ( is_deleted IS NULL  OR is_deleted != "
				+ Utils.IS_DELETED + " ) "
				+ " AND ( parent_label_id = 0 OR "
				+ "parent_label_id IS NULL OR "
				+ "parent_label_id = '' )";
		if (is_update)
			where = where + " AND _id != " + Id;
		Log.i("Tag", "isupdate:" + is_update);
		Log.i("Tag", "wh:" + where);
		// pmap is a LinkedHashMap, so it keeps the query's name order, and idList is filled in the
		// same loop. A list position therefore maps to the same index in idList, as long as each
		// name appears once.
		Map<String, Integer> pmap = new LinkedHashMap<String, Integer>();
		final ArrayList<Long> idList = new ArrayList<Long>();
		final String[] pfields = { "_id", "name", "color" };
		Cursor c = getContentResolver().query(LabelOM.CONTENT_URI, pfields,
				where, null, "name ASC");

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			idList.add(c.getLong(c.getColumnIndex("_id")));
			pmap.put(c.getString(c.getColumnIndex("name")),
					c.getInt(c.getColumnIndex("color")));
			Log.i("Tag", c.getString(c.getColumnIndex("name")) + " - "
					+ c.getInt(c.getColumnIndex("color")) + " - "
					+ c.getInt(c.getColumnIndex("_id")));
		}
		try {
			c.close();
		} catch (Exception e) {
		}
		// With no candidate labels a snackbar is shown instead of an empty dialog.
		if (idList.size() == 0) {
			Snackbar snackbar = Snackbar.make(parentLayout,
					R.string.no_labels_found, Snackbar.LENGTH_LONG).setAction(
					"Action", null);
			View snackbarView = snackbar.getView();
			snackbarView.setBackgroundColor(getResources().getColor(
					R.color.snackbar_bg_error));
			TextView textView = (TextView) snackbarView
					.findViewById(R.id.snackbar_text);
			textView.setTextColor(getResources().getColor(
					R.color.snackbar_text_error));
			snackbar.show();

		} else {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_list_layout,
					(ViewGroup) findViewById(R.id.list_layout));

			final AlertDialog.Builder builder = new AlertDialog.Builder(this,
					R.style.Default_Popup);
			builder.setView(layout);
			final Dialog dialog = builder.create();

			ListView llist = ((ListView) layout.findViewById(R.id.list));
			llist.setAdapter(new SimpleArrayAdapterColorList(this,
					R.layout.color_item, pmap, R.drawable.label, color));

			llist.setDividerHeight(0);

			llist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View view,
						final int position, long id) {
					if (view.getTag(R.string.color_name) != null
							&& view.getTag(R.string.color_value) != null) {
						Log.i("Tag", "ID: " + Id + ", sid: " + idList.get(position));
						// If the picked id equals the label's own id, an error is shown and
						// parentId is left unchanged.
						if(Id == idList.get(position)){
							Snackbar snackbar = Snackbar.make(parentLayout,
									R.string.same_child_parent, Snackbar.LENGTH_LONG)
									.setAction("Action", null);
							View snackbarView = snackbar.getView();
							snackbarView.setBackgroundColor(getResources()
									.getColor(R.color.snackbar_bg_error));
							TextView textView = (TextView) snackbarView
									.findViewById(R.id.snackbar_text);
							textView.setTextColor(getResources().getColor(
									R.color.snackbar_text_error));
							snackbar.show();
							dialog.dismiss();
							return;
						}

						parentName.setText(view.getTag(R.string.color_name)
								.toString().trim());
						// Only parentId is saved here; nothing is written until saveLabel runs.
						parentId = idList.get(position);
						dialog.dismiss();

					} else
						dialog.dismiss();

				}
			});
			Button noParentButton = ((Button) layout.findViewById(R.id.yes_button));
			Button cancelButton = ((Button) layout.findViewById(R.id.no_button));
			noParentButton.setText(R.string.no_parent);
			cancelButton.setText(R.string.cancel);
			noParentButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Clears the parent; 0 is then saved as parent_label_id.
					parentName.setText("");
					parentId = 0;
					dialog.dismiss();
				}

			});
			cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();
				}

			});

			dialog.show();
		}
	}

	@Override
	protected void onPause() {
		// The keyboard is hidden before the superclass pause, while the focused view is still
		// available.
		hideKeyBoard();
		super.onPause();
	}

	public void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) this.getBaseContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = this.getCurrentFocus();
		// With nothing focused, a new View is used so there is still a view to take a window token
		// from.
		if (view == null) {
			view = new View(this.getBaseContext());
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

	}

}
