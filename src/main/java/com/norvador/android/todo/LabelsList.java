/*
 * Lists labels as a two-level expandable list: top-level labels are the groups and their direct
 * children sit underneath, all read through the content resolver at LabelOM.CONTENT_URI.
 * loadContent builds this tree, calling getChildLabels once per top-level row, and wires the tap
 * handlers. It runs after the view is created and again on every resume, so changes made in other
 * screens appear when the user comes back. Tapping a row opens showOptions, whose choices start
 * AddLabel, open ViewTasks or call deleteLabel; the delete paths remove rows and then call
 * loadContent again. onResume also shows a banner ad unless Preferences reports the app as
 * upgraded, and the options menu opens the app's other screens.
 */
package com.norvador.android.todo;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.norvador.android.todo.adapter.LabelExpandableListAdapter;
import com.norvador.android.todo.adapter.SlideMenuListItemOM;
import com.norvador.android.todo.add.AddLabel;
import com.norvador.android.todo.db.LabelOM;

import java.util.ArrayList;

public class LabelsList extends Fragment {


    /**
     * Columns requested for each label. Only name, color and _id are read back, by column name, in
     * this class.
     */
    public static final String[] PROJECTION = new String[]{"_id", "name", "created_date", "color", "description"};

    /**
     * Set in onCreateView. Each run of loadContent gives it a new adapter built from fresh
     * queries.
     */
    private ExpandableListView listView;
    /**
     * Host activity, captured in onViewCreated. Every query, dialog and intent in this class goes
     * through it, so none of them can run before that point.
     */
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.expandable_list_layout, container, false);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be called.
        setHasOptionsMenu(true);
        listView = (ExpandableListView) rootView.findViewById(R.id.expandable_list);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getActivity();

        loadContent();

    }

    void loadContent() {

        // Selects top-level labels: rows not marked as deleted whose parent_label_id is 0, NULL or
        // an empty string. The explicit IS NULL test is needed because in SQL a comparison such as
        // NULL != value is not true, so rows with a NULL is_deleted would otherwise be dropped.
        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND ( parent_label_id = 0"
                + " OR parent_label_id IS NULL OR parent_label_id = '' ) ";

        Cursor cursor = context.getContentResolver().query(LabelOM.CONTENT_URI, PROJECTION,
                selection, null, "name ASC");

        SlideMenuListItemOM slideMenuListItemOM;
        ArrayList<SlideMenuListItemOM> labelList = new ArrayList<>();

        // Builds one group item per row, visiting positions 0 through count minus 1 in name order.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            slideMenuListItemOM = new SlideMenuListItemOM();
            slideMenuListItemOM.setName(cursor.getString(cursor.getColumnIndex("name")));
            slideMenuListItemOM.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_LABEL);
            slideMenuListItemOM.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
            // Each top-level label runs one more query for its children. getChildLabels does not
            // recurse, so only one level below the top is shown.
            ArrayList<SlideMenuListItemOM> childlist = getChildLabels(cursor.getLong(cursor.getColumnIndex("_id")));
            // A label with no children gets no child list set at all.
            if (childlist.size() > 0) {
                slideMenuListItemOM.setChildItems(childlist);
            }
            labelList.add(slideMenuListItemOM);
        }

        // Any exception while closing the cursor is swallowed, and the list is still shown.
        try {
            cursor.close();
        } catch (Exception e) {

        }

        // Groups and children share the same icon and the same row layout.
        LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(context,
                labelList, listView, R.drawable.label, R.drawable.label,
                R.layout.label_list_item, R.layout.label_list_item);

        listView.setAdapter(adapter);
        listView.setBackgroundColor(getResources().getColor(
                android.R.color.transparent));
        ColorDrawable dividerColor = new ColorDrawable(getResources()
                .getColor(R.color.list_divider));
        listView.setDivider(dividerColor);
        listView.setDividerHeight(1);
        // Reads the row's SlideMenuListItemOM from the view tag only for the dialog title. The
        // label id passed on is the id argument reported by the list, not the tag's itemId.
        // Returning true marks the tap as handled.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                SlideMenuListItemOM slideMenuListItemOM = (SlideMenuListItemOM) v.getTag();
                showOptions(slideMenuListItemOM.getName(), id);
                return true;
            }
        });
        // Returning true here also stops the default expand or collapse, so tapping a group always
        // opens the options dialog.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                SlideMenuListItemOM slideMenuListItemOM = (SlideMenuListItemOM) v.getTag();
                showOptions(slideMenuListItemOM.getName(), id);
                return true;
            }
        });

        // Because taps no longer toggle groups, the only way groups appear open is this loop,
        // which expands every group when the preference returns true.
        if (Preferences.getIsShowSubTask(context)) {
            for (int c = 0; c < adapter.getGroupCount(); c++) {
                listView.expandGroup(c);
            }
        }

    }

    /**
     * Returns the labels that are not marked as deleted and whose parent_label_id equals the given
     * id, sorted by name, as leaf items with no child lookup. For example, parent 5 adds the
     * condition parent_label_id = 5 to the is_deleted test. When no rows match, the result is an
     * empty list.
     */
    ArrayList<SlideMenuListItemOM> getChildLabels(long parent_label_id) {

        ArrayList<SlideMenuListItemOM> labelList = new ArrayList<>();
        SlideMenuListItemOM slideMenuListItemOM;
        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND parent_label_id = " + parent_label_id;

        Cursor cursor = context.getContentResolver().query(LabelOM.CONTENT_URI, PROJECTION,
                selection, null, "name ASC");

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            slideMenuListItemOM = new SlideMenuListItemOM();
            slideMenuListItemOM.setName(cursor.getString(cursor.getColumnIndex("name")));
            slideMenuListItemOM.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            slideMenuListItemOM.setItemType(Utils.ITEM_TYPE_LABEL);
            slideMenuListItemOM.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
            labelList.add(slideMenuListItemOM);
        }

        try {
            cursor.close();
        } catch (Exception e) {

        }
        return labelList;
    }

    /**
     * isAdLoaded stops onResume from adding another ad view on each later resume, and
     * isAdLoadFailedOnce limits the load retries to one. Neither flag is ever reset, so both hold
     * for the life of this fragment instance.
     */
    boolean isAdLoaded = false, isAdLoadFailedOnce = false;

    @Override
    public void onResume() {
        super.onResume();

        // Any exception during ad setup, including a missing view, is swallowed so that
        // loadContent below still runs.
        try {
            RelativeLayout relAd = (RelativeLayout) getView().findViewById(R.id.ad_layout);
            // Upgraded users get the ad container hidden and no ad request.
            if (Preferences.getIsUpgraded(context)) {
                relAd.setVisibility(View.GONE);
            } else if (!isAdLoaded) {
                {
                    // The initialization callback is empty, and the ad request below is sent
                    // without waiting for it to finish.
                    MobileAds.initialize(context, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });
                }

                relAd.setVisibility(View.VISIBLE);
                LayoutInflater inflater = (LayoutInflater) context
                        .getApplicationContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                // Inflate the ad view into the ad container.
                View adLayout = inflater.inflate(R.layout.ad_layout, null);
                // The inflated ad layout becomes a child of the ad container, which is why it must
                // be added only once.
                relAd.addView(adLayout);

                // Look up the AdView as a resource and load a request.
                final AdView mAdView = (AdView) adLayout.findViewById(R.id.adView);
                // The ad stays hidden until onAdLoaded reports that it is ready.
                mAdView.setVisibility(View.GONE);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        mAdView.setVisibility(View.VISIBLE);
                    }

                    // Trace: on the first failure the flag is false, so one new request is sent,
                    // then the flag becomes true and the ad is hidden. If that retry also fails,
                    // the flag is already true and no further request is made.
                    public void onAdFailedToLoad(int errorCode) {
                        // Retry the ad request once, then keep the ad hidden.
                        if (!isAdLoadFailedOnce) {
                            mAdView.loadAd(new AdRequest.Builder().build());
                        }
                        isAdLoadFailedOnce = true;
                        mAdView.setVisibility(View.GONE);
                    }
                });

                mAdView.loadAd(new AdRequest.Builder().build());
                // Set right after the request rather than on success, so a failed ad is not
                // rebuilt on later resumes.
                isAdLoaded = true;
            }
        } catch (Exception ignored) {
        }

        // Reloads on every resume, so labels edited in AddLabel show up on return.
        loadContent();
    }

    /**
     * Each position in choice maps to an action by index: 0 edits, 1 views tasks, 2 deletes. If
     * choice is reordered, the which checks in onClick must be changed to match.
     */
    void showOptions(final String title, final long Id) {

        CharSequence[] choice = {getResources().getString(R.string.menu_edit), getResources().getString(R.string.view_tasks), getResources().getString(R.string.menu_delete)};
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.Default_Popup);

        alertDialog.setTitle(title);
        alertDialog.setItems(choice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent editIntent = new Intent(context, AddLabel.class);
                    // The id is passed as a string, for example 12 becomes "12".
                    editIntent.putExtra("_id", Id + "");
                    startActivity(editIntent);
                } else if (which == 1) {
                    // ViewTasks receives a ready-made filter, for example label_id = 12. Its title
                    // joins the label string and the label name with " - ".
                    String where = "label_id = " + Id;
                    Intent viewTasksIntent = new Intent(context, ViewTasks.class);
                    viewTasksIntent.putExtra("where", where);
                    viewTasksIntent.putExtra("title", getString(R.string.label) + " - " + title);
                    startActivity(viewTasksIntent);
                } else if (which == 2) {
                    deleteLabel(Id);
                }
            }
        });
        alertDialog.show();

    }


    /**
     * Counts the non-deleted rows whose parent is this label, with the is_deleted condition used
     * in loadContent. Labels with children go to the prompt; any other label is deleted at once.
     */
    void deleteLabel(long labelId) {

        String selection = "parent_label_id = " + labelId + " AND ( is_deleted IS NULL OR is_deleted != " + Utils.IS_DELETED + " )";

        String[] projection = new String[]{"_id", "name", "color"};

        Cursor cursor = context.getContentResolver().query(LabelOM.CONTENT_URI, projection, selection,
                null, "name ASC");

        int childCount = cursor.getCount();
        ArrayList<Long> childIdList = new ArrayList<>();
        // Keeps the child ids so that showChildDeletePrompt can delete them without running the
        // query again.
        for (int i = 0; i < childCount; i++) {
            cursor.moveToPosition(i);
            childIdList.add(cursor.getLong(cursor.getColumnIndex("_id")));
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }

        if (childCount > 0) {

            showChildDeletePrompt(labelId, childIdList);

        } else {

            // A label with no children is removed through its id-appended URI, and the list is
            // then rebuilt.
            Uri uri = ContentUris.withAppendedId(LabelOM.CONTENT_URI, labelId);
            context.getContentResolver().delete(uri, null, null);
            loadContent();

        }
    }

    /**
     * Shown only for a label that has children, as a dialog with no title. Choice 0 keeps the
     * children and deletes only the parent; choice 1 deletes the children and then the parent.
     */
    void showChildDeletePrompt(final long Id, final ArrayList<Long> childIdList) {

        CharSequence[] choice = {getResources().getString(R.string.delete_only_parent),
                getResources().getString(R.string.delete_child_also)};

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.Default_Popup);

        alertDialog.setItems(choice, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {

                    ContentValues cv = new ContentValues();
                    // Moves the children to the top level. The value "0" matches loadContent's
                    // parent_label_id = 0 root test, so they reappear as groups. The update covers
                    // every row with this parent, including rows marked as deleted.
                    cv.put("parent_label_id", "0");

                    String where = "parent_label_id = " + Id;
                    context.getContentResolver().update(LabelOM.CONTENT_URI,
                            cv, where, null);

                    // The parent is deleted only after its children have been detached from it.
                    Uri uri = ContentUris.withAppendedId(LabelOM.CONTENT_URI, Id);
                    context.getContentResolver().delete(uri, null, null);
                    loadContent();

                } else if (item == 1) {

                    // Deletes each child id gathered by deleteLabel, one call per id, and then the
                    // parent.
                    for (int i = 0; i < childIdList.size(); i++) {
                        Uri uri = ContentUris.withAppendedId(LabelOM.CONTENT_URI, childIdList.get(i));
                        context.getContentResolver().delete(uri, null, null);
                    }

                    Uri uri = ContentUris
                            .withAppendedId(LabelOM.CONTENT_URI, Id);
                    context.getContentResolver().delete(uri, null, null);
                    loadContent();

                }
            }
        });
        alertDialog.show();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items already in the menu so that only the entries from menu_main are shown.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
    }

    /**
     * Each known item starts its screen and returns true. Any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(context, Preferences.class));
                return true;
            case R.id.action_templates:
                startActivity(new Intent(context, TemplatesList.class));
                return true;
            case R.id.action_recurrent:
                startActivity(new Intent(context, RecursiveList.class));
                return true;
            case R.id.action_calendar_view:
                startActivity(new Intent(context, CalendarStyle.class));
                return true;
            case R.id.action_list_view:
                startActivity(new Intent(context, ListStyle.class));
                return true;
            case R.id.contacts_list:
                startActivity(new Intent(context, ContactsList.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

}
