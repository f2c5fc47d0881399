/*
 * Creates or edits one project row through the content provider at ProjectOM.CONTENT_URI. onCreate
 * wires the form and, when the intent carries an "_id" extra naming a non-deleted row, loads that
 * row, sets is_update and Id, and fills in the name, description, parent name and color label. The
 * color dialogs (showColorsList, showCustomColor with HoloColorChooser) and the parent picker
 * (showParentProjectsList) write the shared fields color and parentId, which saveProject later
 * stores. The menu's save item runs saveProject, which rejects an empty or duplicate name and then
 * updates or inserts; the delete item runs deleteProject. onCreate must set is_update and Id
 * before the menu and dialogs read them.
 */
package com.norvador.android.todo.add;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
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
import com.norvador.android.todo.db.ProjectOM;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form screen for one project, kept in the activity's fields until saveProject writes them out or
 * the activity finishes.
 */
public class AddProject extends AppCompatActivity {


    /**
     * Becomes true only when onCreate finds the requested row. It turns saving into an update,
     * keeps the delete menu item visible, and excludes the row itself from the duplicate-name and
     * parent queries.
     */
    boolean is_update = false;
    /**
     * Id is the edited row's _id and stays 0 for a new project. parentId is the chosen parent's
     * _id, where 0 means no parent, the same value the "no parent" button writes.
     */
    long Id = 0L, parentId = 0L;
    TextView colorName;
    ImageView colorView;
    /**
     * Color stored with the project as an int. It starts at Utils.DEFAULT_COLOR and is replaced by
     * a loaded row, a pick from the list or the custom chooser.
     */
    int color = Utils.DEFAULT_COLOR;
    /**
     * Map of color name to value, used both to name a loaded color and to fill the color list
     * dialog.
     */
    Map<String, Integer> colorsMap;
    EditText name, description;
    TextView parentName;
    private Resources resources;
    LinearLayout parentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_label);

        final Intent intent = getIntent();

        // Gives the intent a data URI when the caller passed none, so the alternative-intent
        // lookup in onCreateOptionsMenu has a URI to match against.
        if (intent.getData() == null) {
            intent.setData(ProjectOM.CONTENT_URI);
        }


        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.projects);

        resources = getResources();
        colorsMap = Utils.getColors();

        parentLayout = (LinearLayout) findViewById(R.id.parent_layout);

        name = (EditText) findViewById(R.id.name);
        description = (EditText) findViewById(R.id.description);
        parentName = (TextView) findViewById(R.id.parent);

        colorName = (TextView) findViewById(R.id.color_name);
        colorView = (ImageView) findViewById(R.id.color_view);


        // Default display for a new project; an edited row overwrites the label and tint further
        // down.
        colorView.setImageResource(R.drawable.circle);
        colorName.setText(Utils.DEFAULT_COLOR_NAME);
        colorView.setColorFilter(Utils.DEFAULT_COLOR);
        colorName.setPadding(0, 0, 0, 0);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                colorView.getLayoutParams();
        // Moves the swatch down by the margin Utils.getDipsFromPixel returns for 4, with the rest
        // of its layout params left as they were.
        params.topMargin = Utils.getDipsFromPixel(4, getBaseContext());
        colorView.setLayoutParams(params);

        RelativeLayout cLayout = (RelativeLayout) findViewById(R.id.color_item_layout);
        cLayout.setBackgroundResource(R.drawable.apptheme_edit_text_holo_light);


        // The label and the swatch both open the same color list, so either can be tapped.
        colorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorsList();
            }
        });

        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorsList();
            }
        });


        // Default parent picker. In edit mode it is replaced below when the project already has
        // children.
        parentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showParentProjectsList();
            }
        });

        // Edit mode applies only when an "_id" extra is present. Its string value is passed as a
        // bound selection argument rather than concatenated into the SQL.
        if (intent.hasExtra("_id")) {

            String requestedId = getIntent().getStringExtra("_id");

            final String[] PROJ_PROJECTION = new String[]{"_id", "name", "description", "color", "parent_project_id", "modified_date"};
            // The explicit IS NULL is needed because in SQL "is_deleted != x" is not true for
            // NULL, so rows with no flag would otherwise be dropped. A row flagged with
            // Utils.IS_DELETED counts as missing.
            final String wh = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND _id = ?";
            final String order_by = "name ASC";
            Cursor cursor = getContentResolver().query(
                    ProjectOM.CONTENT_URI, PROJ_PROJECTION, wh, new String[]{requestedId}, order_by);

            // With no matching row, is_update stays false and the form keeps its defaults, so the
            // screen behaves as if it were creating a new project.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                is_update = true;
                this.Id = cursor.getLong(cursor.getColumnIndex("_id"));
                Log.i("Tag", "ID:" + this.Id);
                name.setText(cursor.getString(cursor.getColumnIndex("name")));
                description.setText(cursor.getString(cursor.getColumnIndex("description")));

                parentId = cursor.getInt(cursor.getColumnIndex("parent_project_id"));
                // The parent is looked up by _id only, without the is_deleted filter, so a parent
                // marked deleted still shows its name. If no row has that _id, the loop finds
                // nothing and the label stays empty.
                String pwh = "_id = " + parentId;
                Cursor parentCursor = getContentResolver().query(
                        ProjectOM.CONTENT_URI, PROJ_PROJECTION, pwh, null, order_by);
                for (int k = 0; k < parentCursor.getCount(); k++) {
                    parentCursor.moveToPosition(k);
                    long pid = parentCursor.getLong(parentCursor.getColumnIndex("_id"));
                    if (pid == parentId) {
                        parentName.setText(parentCursor.getString(parentCursor.getColumnIndex("name")));
                        break;
                    }
                }
                try {
                    parentCursor.close();
                } catch (Exception e) {
                }


                // Names the stored color by searching colorsMap. The loop does not break, so if
                // two names share one value the last one iterated wins. A value missing from the
                // map is labelled as custom but still tints the swatch.
                color = cursor.getInt(cursor.getColumnIndex("color"));
                boolean colorFound = false;


                for (Map.Entry<String, Integer> entry : colorsMap.entrySet()) {
                    int value = entry.getValue();
                    if (value == color) {
                        colorName.setText(entry.getKey());
                        colorView.setColorFilter(color);
                        colorFound = true;
                    }
                }
                if (!colorFound) {
                    colorName.setText(R.string.custom);
                    colorView.setColorFilter(color);
                }


                TextView lastEdit = (TextView) findViewById(R.id.last_edit_date);
                // Shows the stored modified_date string exactly as the provider returns it.
                lastEdit.setText("Modified Date : " + cursor.getString(cursor.getColumnIndex("modified_date")));
            }


            try {
                cursor.close();
            } catch (Exception e) {
            }
        }

        // A project that already has non-deleted direct children may not pick a parent, so its
        // parent label shows an error snackbar instead. Together with showParentProjectsList
        // offering only top-level projects, this keeps the tree at most two levels deep.
        if (is_update) {
            String pwh = "parent_project_id = " + Id + " AND ( is_deleted IS NULL OR is_deleted != " + Utils.IS_DELETED + " )";
            final String[] PROJ_PROJECTION = new String[]{"_id", "name", "color"};
            final String order_by = "name ASC";
            Cursor childCursor = getContentResolver().query(
                    ProjectOM.CONTENT_URI, PROJ_PROJECTION, pwh, null, order_by);
            if (childCursor.getCount() > 0) {
                parentName.setOnClickListener(null);
                parentName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Snackbar snackbar = Snackbar
                                .make(parentLayout, R.string.parent_cannot_be_child, Snackbar.LENGTH_LONG)
                                .setAction("Action", null);
                        View sBar = snackbar.getView();
                        sBar.setBackgroundColor(getResources()
                                .getColor(R.color.snackbar_bg_error));
                        TextView textView = (TextView) sBar.findViewById(R.id.snackbar_text);
                        textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                        snackbar.show();
                    }
                });
            }
            try {
                childCursor.close();
            } catch (Exception e) {
            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Clearing first stops the items from being added twice when the menu is rebuilt.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.task_option_menu, menu);

        // Adds entries for activities that declare CATEGORY_ALTERNATIVE for this screen's data
        // URI, which is why onCreate makes sure the intent has data.
        Intent intent = new Intent(null, getIntent().getData());
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(
                Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(this, AddTask.class), null, intent, 0, null);

        // A new project has no row yet (Id is 0), so delete is hidden.
        if (!is_update) {
            MenuItem delMenu = menu.findItem(R.id.menu_delete);
            delMenu.setEnabled(false);
            delMenu.setVisible(false);
        }
        MenuItem saveMenu = menu.findItem(R.id.menu_save);
        saveMenu.setEnabled(true);
        saveMenu.setVisible(true);

        MenuItem shareMenu = menu.findItem(R.id.menu_share);
        // Sharing is never offered on this screen.
        shareMenu.setEnabled(false);
        shareMenu.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation closes the screen without saving, so unsaved edits are dropped.
                finish();
                return true;
            case R.id.menu_save:
                saveProject();
                return true;
            case R.id.menu_delete:
                // Passes the Id loaded in onCreate; the item is visible only in edit mode.
                deleteProject(Id);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Only direct, non-deleted children (parent_project_id = id) are found. With no children the
     * row is deleted at once and the screen closes. Otherwise the user chooses between detaching
     * and deleting the children.
     */
    void deleteProject(long id) {
        // Only direct children are matched. Grandchildren are not searched, which relies on the
        // two-level limit enforced by the parent picker.
        String pwh = "parent_project_id = " + id + " AND ( is_deleted IS NULL OR is_deleted != " + Utils.IS_DELETED + " )";
        final String[] PROJ_PROJECTION = new String[]{"_id", "name", "color"};
        final String order_by = "name ASC";
        Cursor childCursor = getContentResolver().query(
                ProjectOM.CONTENT_URI, PROJ_PROJECTION, pwh, null, order_by);
        int childCount = childCursor.getCount();
        // The child ids are copied out before the cursor is closed, because the "delete child
        // also" choice runs later, after the cursor is gone.
        final ArrayList<Long> childIdList = new ArrayList<Long>();
        for (int q = 0; q < childCount; q++) {
            childCursor.moveToPosition(q);
            childIdList.add(childCursor.getLong(childCursor.getColumnIndex("_id")));
        }
        try {
            childCursor.close();
        } catch (Exception e) {
        }


        if (childCount > 0) {

            showChildDeletePrompt(id, childIdList);


        } else {
            // With no live children, the row is deleted through its item URI and the screen closes
            // without a prompt.
            Uri projectUri = ContentUris.withAppendedId(ProjectOM.CONTENT_URI, id);
            getContentResolver().delete(projectUri, null, null);
            finish();
        }
    }


    /**
     * The parameter Id shadows the field of the same name. Dismissing the dialog without choosing
     * changes nothing and leaves the screen open. For example, parent 5 with children 8 and 9:
     * choice 0 turns 8 and 9 into top-level projects, then deletes 5; choice 1 deletes 8, then 9,
     * then 5.
     */
    void showChildDeletePrompt(final long Id, final ArrayList<Long> childIdList) {
        final CharSequence[] items = new CharSequence[]{"Delete Only Parent", "Delete Child Also"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Default_Popup);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {

                    ContentValues projectValues = new ContentValues();
                    // Detaching uses a where clause with no is_deleted filter, so every row
                    // pointing at this parent, flagged as deleted or not, is reset to parent 0
                    // before the parent itself goes.
                    projectValues.put("parent_project_id", "0");
                    String pwh = "parent_project_id = " + Id;
                    getContentResolver().update(ProjectOM.CONTENT_URI, projectValues, pwh, null);


                    Uri projectUri = ContentUris.withAppendedId(ProjectOM.CONTENT_URI, Id);
                    getContentResolver().delete(projectUri, null, null);
                    finish();

                } else if (item == 1) {

                    // Deletes only the ids gathered by deleteProject, which are the children that
                    // were not flagged as deleted when the prompt opened.
                    for (int q = 0; q < childIdList.size(); q++) {
                        Uri projectUri = ContentUris.withAppendedId(ProjectOM.CONTENT_URI, childIdList.get(q));
                        getContentResolver().delete(projectUri, null, null);
                    }
                    Uri projectUri = ContentUris.withAppendedId(ProjectOM.CONTENT_URI, Id);
                    getContentResolver().delete(projectUri, null, null);
                    finish();
                }

            }
        });
        builder.show();
    }


    /**
     * Validates the name, builds the values from the form and shared fields, then updates or
     * inserts and closes the screen. Every failed check returns early with an error snackbar and
     * keeps the screen open.
     */
    public void saveProject() {

        // The name is trimmed, so a name made only of spaces counts as empty, and the trimmed form
        // is what gets compared and stored.
        String name_string = name.getText().toString().trim();
        if (name_string.length() == 0) {
            Snackbar snackbar = Snackbar
                    .make(parentLayout, R.string.project_name_empty, Snackbar.LENGTH_LONG)
                    .setAction("Action", null);
            View sBar = snackbar.getView();
            sBar.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
            TextView textView = (TextView) sBar.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
            snackbar.show();
            return;
        }

        ContentResolver cr = getContentResolver();


        // COLLATE NOCASE makes the duplicate check ignore case, so "Work" is rejected when "work"
        // exists. Rows flagged as deleted do not block a name.
        String wh = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) " + " AND name = ? COLLATE NOCASE";
        if (is_update) {
            // When editing, the row itself is excluded, so saving without renaming does not clash
            // with its own name.
            wh = wh + " AND _id != " + Id;
        }

        Cursor cur = cr.query(ProjectOM.CONTENT_URI, new String[]{"_id"}, wh, new String[]{name_string}, "name ASC");


        // The cursor is closed before showing the error because the method returns straight after.
        if (cur.getCount() > 0) {
            try {
                cur.close();
            } catch (Exception e) {
            }
            Snackbar snackbar = Snackbar
                    .make(parentLayout, R.string.project_name_exists, Snackbar.LENGTH_LONG)
                    .setAction("Action", null);
            View sBar = snackbar.getView();
            sBar.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
            TextView textView = (TextView) sBar.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
            snackbar.show();

            return;
        }

        try {
            cur.close();
        } catch (Exception e) {
        }

        DateSerializer serializer = new DateSerializer();

        ContentValues values = new ContentValues();
        values.put("name", name_string);
        values.put("color", color);
        // parentId comes from onCreate or the parent picker; 0 stores the project as top-level.
        values.put("parent_project_id", parentId);
        // Unlike the name, the description is stored untrimmed.
        values.put("description", description.getText().toString());

        if (is_update) {


            Uri uri = ContentUris.withAppendedId(ProjectOM.CONTENT_URI, Id);
            getContentResolver().update(uri, values, null, null);

        } else {
            // created_date is set only on insert, so an update keeps the original creation date.
            values.put("created_date", serializer.getSerializedDate());
            getContentResolver().insert(ProjectOM.CONTENT_URI, values);
        }
        finish();
    }


    /**
     * Lists colorsMap in a dialog and passes the current color to the adapter. A pick writes color
     * and the label; the "custom" button hands over to showCustomColor.
     */
    void showColorsList() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_list_layout, (ViewGroup) findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();

        ListView listView = (ListView) layout.findViewById(R.id.list);
        SimpleArrayAdapterColorList adapter = new SimpleArrayAdapterColorList(AddProject.this, R.layout.color_item, colorsMap, R.drawable.circle, color);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The chosen name and value are read from tags on the row view. A row missing
                // either tag only closes the dialog, leaving color unchanged.
                if (view.getTag(R.string.color_name) != null && view.getTag(R.string.color_value) != null) {
                    // The tag must hold a decimal integer. Opaque colors are negative ints, for
                    // example "-65536", which parseInt accepts.
                    color = Integer.parseInt(view.getTag(R.string.color_value).toString().trim());
                    colorName.setText(view.getTag(R.string.color_name).toString());
                    colorView.setColorFilter(color);
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });

        Button yesButton = (Button) layout.findViewById(R.id.yes_button);
        Button noButton = (Button) layout.findViewById(R.id.no_button);
        yesButton.setText(R.string.custom);
        noButton.setText(R.string.cancel);


        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The chooser starts from the current color, and the list closes behind it.
                showCustomColor();
                dialog.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Nothing reaches the color field until OK is pressed. OK copies the chooser's last color and
     * labels it custom, while cancel leaves color and the label as they were.
     */
    void showCustomColor() {
        final HoloColorChooser colorChooser = new HoloColorChooser(AddProject.this, color, resources.getString(R.string.pick_bg_color));
        colorChooser.setButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                color = colorChooser.getColor();
                colorName.setText(R.string.custom);
                colorView.setColorFilter(color);
            }
        });
        colorChooser.setButton3(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        colorChooser.show();
    }


    void showParentProjectsList() {
        // Offers only non-deleted top-level projects, with parent 0, NULL or empty, so a chosen
        // parent never has a parent of its own.
        String pwh = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND ( parent_project_id = 0 OR parent_project_id IS NULL OR parent_project_id = '' )";

        if (is_update) {
            // In edit mode the project itself is left out of the candidates.
            pwh = pwh + " AND _id != " + Id;
        }

        Log.i("Tag", "isupdate:" + is_update);
        Log.i("Tag", "wh:" + pwh);


        // Names and ids are kept in parallel: the map gives the adapter names in query order, and
        // projectIdsList maps a clicked position back to an _id. This needs every name to be
        // distinct, which saveProject's case-insensitive check keeps for live rows, and needs the
        // adapter to list entries in the map's order.
        Map<String, Integer> projectsMap = new LinkedHashMap<String, Integer>();

        final ArrayList<Long> projectIdsList = new ArrayList<Long>();

        final String[] PROJ_PROJECTION = new String[]{"_id", "name", "color"};
        final String order_by = "name ASC";
        Cursor cursor = getContentResolver().query(
                ProjectOM.CONTENT_URI, PROJ_PROJECTION, pwh, null, order_by);
        for (int k = 0; k < cursor.getCount(); k++) {
            cursor.moveToPosition(k);
            projectIdsList.add(cursor.getLong(cursor.getColumnIndex("_id")));
            projectsMap.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("color")));

            Log.i("Tag", cursor.getString(cursor.getColumnIndex("name")) + " - " + cursor.getInt(cursor.getColumnIndex("color")) + " - " + cursor.getInt(cursor.getColumnIndex("_id")));
        }

        try {
            cursor.close();
        } catch (Exception e) {
        }

        // With no candidates, only a snackbar appears, so no dialog opens and the no-parent button
        // is not reachable this time.
        if (projectIdsList.size() == 0) {
            Snackbar snackbar = Snackbar
                    .make(parentLayout, R.string.no_projects_found, Snackbar.LENGTH_LONG)
                    .setAction("Action", null);
            View sBar = snackbar.getView();
            sBar.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
            TextView textView = (TextView) sBar.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
            snackbar.show();
            return;
        }


        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_list_layout, (ViewGroup) findViewById(R.id.list_layout));
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Default_Popup);
        builder.setView(layout);
        final Dialog dialog = builder.create();

        ListView listView = (ListView) layout.findViewById(R.id.list);
        SimpleArrayAdapterColorList adapter = new SimpleArrayAdapterColorList(AddProject.this, R.layout.color_item, projectsMap, R.drawable.circle, color);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (view.getTag(R.string.color_name) != null && view.getTag(R.string.color_value) != null) {
                    Log.i("Tag", "ID: " + Id + ", sid: " + projectIdsList.get(position));
                    // Picking the edited project as its own parent is refused, and parentId keeps
                    // its previous value.
                    if (Id == projectIdsList.get(position)) {
                        Snackbar snackbar = Snackbar
                                .make(parentLayout, R.string.same_child_parent, Snackbar.LENGTH_LONG)
                                .setAction("Action", null);
                        View sBar = snackbar.getView();
                        sBar.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
                        TextView textView = (TextView) sBar.findViewById(R.id.snackbar_text);
                        textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
                        snackbar.show();
                        dialog.dismiss();
                        return;
                    }
                    parentName.setText(view.getTag(R.string.color_name).toString().trim());
                    // The id comes from the parallel list at the clicked position; the label comes
                    // from the row's name tag.
                    parentId = projectIdsList.get(position);
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });

        Button yesButton = (Button) layout.findViewById(R.id.yes_button);
        Button noButton = (Button) layout.findViewById(R.id.no_button);
        yesButton.setText(R.string.no_parent);
        noButton.setText(R.string.cancel);


        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "No parent" clears the label and sets parentId to 0, the value that top-level
                // rows are matched by.
                parentName.setText("");
                parentId = 0L;
                dialog.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }


    @Override
    protected void onPause() {

        // Hides the soft keyboard before the screen loses the foreground.
        hideKeyBoard();
        super.onPause();
    }

    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // With nothing focused, a new unattached View stands in, so getWindowToken can still be
        // called.
        if (view == null) {
            view = new View(getBaseContext());
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
