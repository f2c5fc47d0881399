/*
 * Creates or edits a priority row, with a name, description and colour, through the PriorityOM
 * content provider. If the intent carries an "_id" extra, onCreate loads that non-deleted row and
 * sets is_update and Id. These then decide whether the menu offers delete and whether savePriority
 * updates that row or inserts a new one. The colour is held in the color field, changed through
 * the colour list dialog or the custom chooser, and written on save. Saving rejects an empty name
 * or a name already used by another live priority.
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
import android.view.MenuItem;
import android.view.View;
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
import com.norvador.android.todo.db.PriorityOM;

import java.util.Map;

public class AddPriority extends AppCompatActivity {

  /**
   * Set only when the "_id" lookup finds a row; an unknown or soft-deleted id leaves the screen in
   * create mode.
   */
  boolean is_update = false;
  /**
   * Row id of the loaded priority; stays 0 in create mode and is used to build the delete and
   * update URIs.
   */
  long   Id = 0;
  /**
   * Current colour as an int; shown through the swatch's colour filter and saved as is.
   */
  int    color = Utils.DEFAULT_COLOR;
  LinearLayout parentLayout;
  EditText name;
  EditText description;
  TextView parentName;
  TextView colorName;
  ImageView colorView;
  Map<String, Integer> colorsMap;

  private Resources resources;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_label);

    Intent intent = getIntent();
    // Gives the intent a data URI, which onCreateOptionsMenu reuses to look up alternative
    // actions.
    if (intent.getData() == null)
      intent.setData(PriorityOM.CONTENT_URI);

    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    setTitle(R.string.priorities);

    resources = getResources();

    colorsMap = Utils.getColors();

    parentLayout = (LinearLayout) findViewById(R.id.parent_layout);
    name = (EditText) findViewById(R.id.name);
    description = (EditText) findViewById(R.id.description);
    parentName = (TextView) findViewById(R.id.parent);
    colorName = (TextView) findViewById(R.id.color_name);
    // The parent field of the shared layout is hidden; no parent is set for priorities here.
    parentName.setVisibility(View.GONE);

    colorView = (ImageView) findViewById(R.id.color_view);
    colorView.setImageResource(R.drawable.circle);

    // The default colour is shown until a row is loaded or a colour is picked.
    colorName.setText(Utils.DEFAULT_COLOR_NAME);
    colorView.setColorFilter(Utils.DEFAULT_COLOR);
    colorName.setPadding(0,0,0,0);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) colorView.getLayoutParams();
    params.topMargin = Utils.getDipsFromPixel(4, getBaseContext());
    colorView.setLayoutParams(params);

    RelativeLayout editColorBg = (RelativeLayout) findViewById(R.id.color_item_layout);
    editColorBg.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);

    colorName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showColorsList();
      }
    });

    colorView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showColorsList();
      }
    });

    if(intent.hasExtra("_id")) {

      String lid = getIntent().getStringExtra("_id");

      String[] projection = new String[] {
          "_id",
          "name",
          "description",
          "color",
          "modified_date",
      };

      // Excludes soft-deleted rows, so an id whose row is marked Utils.IS_DELETED opens an empty
      // form in create mode.
      String sel = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED +
          " )  AND _id = ?";

      Cursor mCursor = getContentResolver().query(PriorityOM.CONTENT_URI, projection, sel, new String[] { lid }, "name ASC");
      if (mCursor.getCount() > 0) {
        mCursor.moveToFirst();

        is_update = true;
        Id = mCursor.getLong(mCursor.getColumnIndex("_id"));

        Log.i("Tag", "ID:"+Id);

        name.setText(mCursor.getString(mCursor.getColumnIndex("name")));
        description.setText(mCursor.getString(mCursor.getColumnIndex("description")));
        color = mCursor.getInt(mCursor.getColumnIndex("color"));

        // Looks up the stored colour among the named colours. There is no break, so if two names
        // share a value, the last one iterated wins. A value matching no entry is shown as Custom.
        boolean colorFound = false;
        for(Map.Entry<String,Integer> entry : colorsMap.entrySet()){
          if(entry.getValue() == color){
            colorName.setText(entry.getKey());
            colorView.setColorFilter(color);
            colorFound = true;
          }
        }
        if(!colorFound){
          colorName.setText(R.string.custom);
          colorView.setColorFilter(color);
        }

        TextView modifiedDate = (TextView) findViewById(R.id.last_edit_date);
        modifiedDate.setText("Modified Date : "+mCursor.getString(mCursor.getColumnIndex("modified_date")));

      }
      // The cursor is closed whether or not a row was found, and any error from close is ignored.
      try {
        mCursor.close();
      } catch (Exception e) {}

    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    menu.clear();
    getMenuInflater().inflate(R.menu.task_option_menu, menu);

    // Adds menu items for activities that handle CATEGORY_ALTERNATIVE on this screen's data URI.
    Intent intent = new Intent(null, getIntent().getData());
    intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
    menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, AddTask.class), null, intent, 0, null);

    // Delete is offered only for a loaded row, since Id is still 0 otherwise.
    if(!is_update){
      MenuItem delete_item = menu.findItem(R.id.menu_delete);
      delete_item.setEnabled(false);
      delete_item.setVisible(false);
    }
    MenuItem save_item = menu.findItem(R.id.menu_save);
    save_item.setEnabled(true);
    save_item.setVisible(true);
    MenuItem share_item = menu.findItem(R.id.menu_share);
    share_item.setEnabled(false);
    share_item.setVisible(false);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.menu_save:
        savePriority();
        return true;
      case R.id.menu_delete:
        // Deletes by appending Id to the provider URI; for example, Id 7 appends /7 to
        // CONTENT_URI.
        Uri itemUri = ContentUris.withAppendedId(PriorityOM.CONTENT_URI, Id);
        getContentResolver().delete(itemUri, null, null);
        finish();
        return true;
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public void savePriority(){
    // The name is trimmed first, so a name of only spaces counts as empty, and " High " is checked
    // and saved as "High".
    String nameStr = name.getText().toString().trim();
    if (nameStr.length() == 0) {
      Snackbar snackbar = Snackbar
              .make(parentLayout, R.string.priority_name_empty, Snackbar.LENGTH_LONG)
              .setAction("Action", null);

      View sbView = snackbar.getView();
      sbView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
      TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
      textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
      snackbar.show();

    } else {

      // The name is compared case-insensitively for ASCII, so "High" and "high" count as
      // duplicates. Soft-deleted rows are ignored, so their names can be reused.
      String sel = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED +
              " )  AND name = ? COLLATE NOCASE";

      // Leaves out the row being edited, so re-saving a priority under its own name is not a
      // duplicate; with Id 7 this appends " AND _id != 7".
      if (is_update)
        sel = sel + " AND _id != " + Id;

      Cursor mCursor = getContentResolver().query(PriorityOM.CONTENT_URI, new String[]{"_id"}, sel, new String[]{nameStr}, "name ASC");
      if (mCursor.getCount() > 0) {
        // The cursor is closed in both branches before the Snackbar is shown or the write is made.
        try {
          mCursor.close();
        } catch (Exception e) {
        }
        Snackbar snackbar = Snackbar
            .make(parentLayout, R.string.priority_name_exists, Snackbar.LENGTH_LONG)
            .setAction("Action", null);

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
        snackbar.show();
      } else {
        try {
          mCursor.close();
        } catch (Exception e) {
        }

        DateSerializer serializer = new DateSerializer();
        ContentValues cvs = new ContentValues();
        cvs.put("name", nameStr);
        cvs.put("color", color);
        cvs.put("description", description.getText().toString());

        // An update writes only name, colour and description; created_date is set on insert and
        // not touched afterwards.
        if (is_update) {
          Uri uri = ContentUris.withAppendedId(PriorityOM.CONTENT_URI, Id);
          getContentResolver().update(uri, cvs, null, null);
        } else {
          cvs.put("created_date", serializer.getSerializedDate());
          getContentResolver().insert(PriorityOM.CONTENT_URI, cvs);
        }

        // The screen closes only after a write; validation failures keep the form open for
        // correction.
        finish();
      }
    }
  }

  /**
   * Shows the named colours in a list dialog, passing the current colour to the adapter. Tapping a
   * tagged entry sets color, the name text and the swatch from that view's tags. The Custom button
   * opens the free chooser, and Cancel or an untagged row only closes the dialog.
   */
  void showColorsList(){
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.dialog_list_layout, (ViewGroup) findViewById(R.id.list_layout));
    AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Default_Popup);
    builder.setView(layout);
    final Dialog dialog = builder.create();

    ListView lv = (ListView) layout.findViewById(R.id.list);
    SimpleArrayAdapterColorList adapter = new SimpleArrayAdapterColorList(this, R.layout.color_item, colorsMap, R.drawable.circle,color);
    lv.setAdapter(adapter);
    lv.setDividerHeight(0);

    Button customButton = (Button) layout.findViewById(R.id.yes_button);
    Button noButton = (Button) layout.findViewById(R.id.no_button);
    customButton.setText(R.string.custom);
    noButton.setText(R.string.cancel);

    customButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showCustomColor();
        dialog.dismiss();
      }
    });

    noButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != view.getTag(R.string.color_name) && null != view.getTag(R.string.color_value)) {
          // The value tag is trimmed and parsed as a decimal int, so it must hold a plain integer
          // text such as -65536.
          color = Integer.parseInt(view.getTag(R.string.color_value).toString().trim());
          colorName.setText(view.getTag(R.string.color_name).toString());
          colorView.setColorFilter(color);
          dialog.dismiss();
        } else {
          dialog.dismiss();
        }
      }
    });

    dialog.show();
  }

  /**
   * Opens the chooser with the current colour. OK takes its colour and labels it Custom even if it
   * equals a named colour, while Cancel leaves color unchanged.
   */
  void showCustomColor(){
    final HoloColorChooser colorChooser = new HoloColorChooser(this, color, resources.getString(R.string.pick_bg_color));
    colorChooser.setButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        color = colorChooser.getColor();
        colorName.setText(R.string.custom);
        colorView.setColorFilter(color);
      }
    });
    colorChooser.setButton3(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    colorChooser.show();
  }

  @Override
  protected void onPause() {
    // Hides the soft keyboard whenever the screen pauses, which includes leaving through finish.
    hideKeyBoard();
    super.onPause();
  }

  public void hideKeyBoard() {
    InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService
        (Context.INPUT_METHOD_SERVICE);
    View current = getCurrentFocus();
    // With nothing focused, a new unattached View is used so the window token is never read from
    // null.
    if (current == null)
      current = new View(getBaseContext());
    imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
  }
}
