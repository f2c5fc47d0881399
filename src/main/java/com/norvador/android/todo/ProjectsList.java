/*
 * Shows the top-level projects in an expandable list, with each project's direct sub-projects as
 * child rows, and lets the user edit a project, view its tasks or delete it through a popup of
 * options. loadContent queries the project content provider, builds the two-level item tree and
 * binds a new adapter. It runs when the view is created, on every resume and after each delete, so
 * the list follows the stored rows. Row clicks lead to showOptions. Its delete choice goes through
 * deleteProject and, when sub-projects exist, showChildDeletePrompt. onResume also adds a banner
 * ad once per fragment instance unless the user has upgraded.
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
import com.norvador.android.todo.add.AddProject;
import com.norvador.android.todo.db.ProjectOM;

import java.util.ArrayList;
import java.util.List;

public class ProjectsList extends Fragment {

	/**
	 * Set from the host activity in onViewCreated. loadContent, onResume and the dialogs all read
	 * it, so none of them may run before the view exists.
	 */
	Context context;
	private ExpandableListView listView;

	/**
	 * isAdLoaded keeps onResume from adding another ad view on later resumes, and
	 * isAdLoadFailedOnce limits the ad to a single retry after a failed load.
	 */
	boolean isAdLoaded = false, isAdLoadFailedOnce = false;

	/**
	 * Columns read for each project row. Both the top-level query and the child query use them,
	 * and the cursor loops look each column up by name.
	 */
	public static final String[] PROJECTION = { "_id",
			"name",
			"created_date", "color",
			"description"

	};


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.expandable_list_layout, container, false);
		// Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected on this
		// fragment.
		setHasOptionsMenu(true);

		listView = (ExpandableListView) rootView.findViewById(R.id.expandable_list);


		return rootView;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		context = getActivity();
		loadContent();

	}

	/**
	 * Rebuilds the whole list on each call with one top-level query and then one getChildProjects
	 * query per project, so N top-level projects cost N + 1 queries. Only one level of nesting is
	 * shown, because children are never asked for their own children.
	 */
	void loadContent() {

		// Top-level projects that are not deleted
		String selection = " ( is_deleted IS NULL "
				+ " OR is_deleted != " + Utils.IS_DELETED
				+ " ) "
				+ " AND ( parent_project_id = 0 "
				+ " OR parent_project_id IS NULL "
				+ " OR parent_project_id = '' ) ";

		// A row counts as top-level when parent_project_id is 0, NULL or empty. Setting it to "0"
		// in showChildDeletePrompt puts a child into that state.
		Cursor cursor = context.getContentResolver().query(ProjectOM.CONTENT_URI,
				PROJECTION, selection, null, "name ASC");


		List<SlideMenuListItemOM> projectList = new ArrayList<SlideMenuListItemOM>();

		for (int index = 0; index < cursor.getCount(); index++) {
			cursor.moveToPosition(index);

			SlideMenuListItemOM item = new SlideMenuListItemOM();
			item.setName(cursor.getString(cursor
					.getColumnIndex("name")));
			item.setColor(cursor.getInt(cursor
					.getColumnIndex("color")));
			item.setItemType(Utils.ITEM_TYPE_PROJECT);
			item.setItemId(cursor.getLong(cursor
					.getColumnIndex("_id")));

			// setChildItems is called only when the list is non-empty, so a project without
			// sub-projects never receives a child list here.
			ArrayList<SlideMenuListItemOM> childList =
					getChildProjects(cursor.getLong(cursor
							.getColumnIndex("_id")));
			if (childList.size() > 0)
				item.setChildItems(childList);
			projectList.add(item);

		}

		try {
			cursor.close();
		} catch (Exception e) {}

		LabelExpandableListAdapter adapter = new LabelExpandableListAdapter(context,
				projectList, listView, R.drawable.project, R.drawable
				.project, R.layout.label_list_item, R.layout.label_list_item);
		// A new adapter is set on every reload, which leaves the groups collapsed. That is why
		// they are expanded again at the end when the preference asks for it.
		listView.setAdapter(adapter);
		listView.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));

		ColorDrawable divColor = new ColorDrawable(
				getResources().getColor(R.color.list_divider));
		listView.setDivider(divColor);
		listView.setDividerHeight(1);

		// The id the list reports for the tapped row is passed on, and showOptions uses it as the
		// project _id for editing, viewing tasks and deleting. Returning true marks the click as
		// handled.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
				SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
				showOptions(item.getName(), id);

				 return true;
			}
		});

		// Returning true stops the default expand or collapse, so tapping a parent row opens the
		// options popup instead of toggling its children.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				SlideMenuListItemOM item = (SlideMenuListItemOM) v.getTag();
				showOptions(item.getName(), id);

				 return true;
			}
		});

		if (Preferences.getIsShowSubTask(context)) {
			for (int i = 0; i < adapter.getGroupCount(); i++)
				listView.expandGroup(i);
		}

	}

	/**
	 * Returns the non-deleted direct children of parentProjectId sorted by name, or an empty list
	 * when there are none. For id 7 the filter ends with parent_project_id = 7.
	 */
	ArrayList<SlideMenuListItemOM> getChildProjects(long parentProjectId) {
		ArrayList<SlideMenuListItemOM> arrayList = new ArrayList<SlideMenuListItemOM>();

		String selection = " ( is_deleted IS NULL "
				+ " OR is_deleted != " + Utils.IS_DELETED
				+ " ) "
				+ " AND parent_project_id = " + parentProjectId;

		Cursor cursor = context.getContentResolver().query(ProjectOM.CONTENT_URI,
				PROJECTION, selection, null, "name ASC");


		for (int index = 0; index < cursor.getCount(); index++) {
			cursor.moveToPosition(index);

			SlideMenuListItemOM item = new SlideMenuListItemOM();
			item.setName(cursor.getString(cursor
					.getColumnIndex("name")));
			item.setColor(cursor.getInt(cursor
					.getColumnIndex("color")));
			item.setItemType(Utils.ITEM_TYPE_PROJECT);
			item.setItemId(cursor.getLong(cursor
					.getColumnIndex("_id")));
			arrayList.add(item);

		}

		try {
			cursor.close();
		} catch (Exception e) {}

		return arrayList;

	}

	/**
	 * Ad setup is wrapped so that any failure, such as a missing ad_layout view, still lets the
	 * list reload below. Because loadContent runs on every resume, a project added or edited on
	 * another screen appears when the user comes back.
	 */
	public void onResume() {
		super.onResume();

		try {
			final RelativeLayout mainLayout =
					(RelativeLayout) getView().findViewById(R.id.ad_layout);

			if (Preferences.getIsUpgraded(context))
				mainLayout.setVisibility(View.GONE);
			else {
				if (!isAdLoaded) {

					MobileAds.initialize(context, new OnInitializationCompleteListener() {
						@Override
						public void onInitializationComplete(InitializationStatus initializationStatus) {

						}
					});

					mainLayout.setVisibility(View.VISIBLE);
					LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The ad layout is inflated without a parent and then added, so each pass
					// through this branch adds one more ad view. isAdLoaded keeps that to once per
					// fragment instance.
					View adLayout = inflater.inflate(R.layout.ad_layout, null);
					mainLayout.addView(adLayout);

					final AdView mAdView = (AdView) adLayout.findViewById(R.id.adView);
					// Stays hidden until a load succeeds, so a failed request leaves no empty
					// banner.
					mAdView.setVisibility(View.GONE);
					mAdView.setAdListener(new AdListener() {
						public void onAdLoaded() {
							mAdView.setVisibility(View.VISIBLE);
						}

						// The first failure makes one more request. The flag is set right after
						// it, so a second failure only hides the view and stops retrying.
						public void onAdFailedToLoad(int errorCode) {
							if (!isAdLoadFailedOnce)
								mAdView.loadAd(new AdRequest.Builder().build());
							isAdLoadFailedOnce = true;
							mAdView.setVisibility(View.GONE);
						}

					});
					mAdView.loadAd(new AdRequest.Builder().build());
					isAdLoaded = true;
				}
			}
		} catch (Exception e) {
			
		}

		loadContent();
	}

	/**
	 * Options map by index. 0 opens AddProject with the id as a string extra (7 becomes "7"). 1
	 * opens ViewTasks filtered by project_id = 7 and titled with the project string, " - " and the
	 * project name. 2 starts deletion.
	 */
	void showOptions(final String title, final long Id) {
		final CharSequence[] options = { getResources().getString(R.string.menu_edit),
				getResources().getString(R.string.view_tasks), getResources().getString(R.string.menu_delete)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				R.style.Default_Popup);
		builder.setTitle(title);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					Intent intent = new Intent(context, AddProject.class);
					intent.putExtra("_id", "" + Id);
					startActivity(intent);
				} else if (item == 1) {
					String where = "project_id = " + Id;

					Intent intent = new Intent(context, ViewTasks.class);
					intent.putExtra("where", where);
					intent.putExtra("title",
							getString(R.string.project) + " - " + title);
					startActivity(intent);
				} else if (item == 2) {
					deleteProject(Id);
				}
			}
		});

		builder.show();
	}

	/**
	 * Collects the non-deleted direct children first. With none, the project row is deleted at
	 * once and the list reloads. Otherwise the user must choose what happens to the children.
	 */
	void deleteProject(long Id) {
		String children = "parent_project_id = "
				+ Id + " AND ( is_deleted IS NULL OR is_deleted != " + Utils.IS_DELETED + " )";
		String[] childProjection = { "_id",
				"name", "color"
		};
		Cursor childCursor = context.getContentResolver().query(ProjectOM.CONTENT_URI,
				childProjection, children, null, "name ASC");

		int childCount = childCursor.getCount();
		ArrayList<Long> childIdList = new ArrayList<Long>();
		for (int childIndex = 0; childIndex < childCount; childIndex++) {
			childCursor.moveToPosition(childIndex);

			childIdList.add(childCursor.getLong(childCursor
					.getColumnIndex("_id")));
		}
		try {
			childCursor.close();
		} catch (Exception e) {}

		if (childCount > 0) {

			showChildDeletePrompt(Id, childIdList);

		} else {
			Uri uri = ContentUris.withAppendedId(ProjectOM.CONTENT_URI, Id);
			context.getContentResolver().delete(uri, null, null);

			loadContent();
		}
	}

	/**
	 * Choice 0 sets parent_project_id to "0" on every row pointing at Id; the top-level filter in
	 * loadContent matches that value, so those children reappear as top-level projects. Choice 1
	 * deletes each id gathered by deleteProject. In both cases the parent is deleted after its
	 * children are handled, and then the list reloads.
	 */
	void showChildDeletePrompt(final long Id, final ArrayList<Long> childList) {

		final CharSequence[] options = {
				getResources().getString(R.string.delete_only_parent),
				getResources().getString(R.string.delete_child_also)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				R.style.Default_Popup);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {

					// Move the children to the top level, then delete the parent
					ContentValues values = new ContentValues();
					values.put("parent_project_id", "0");
					String where = "parent_project_id = " + Id;
					context.getContentResolver().update(ProjectOM.CONTENT_URI, values,
						where, null);

					Uri uri = ContentUris.withAppendedId(ProjectOM.CONTENT_URI, Id);
					context.getContentResolver().delete(uri, null, null);

					loadContent();

				} else if (item == 1) {

					for (int childIndex = 0; childIndex < childList.size(); childIndex++) {
						Uri childUri = ContentUris.withAppendedId(ProjectOM.CONTENT_URI, childList.get(childIndex));
						context.getContentResolver().delete(childUri, null, null);
					}
					Uri uri = ContentUris.withAppendedId(ProjectOM.CONTENT_URI, Id);
					context.getContentResolver().delete(uri, null, null);

					loadContent();
				}
			}
		});

		builder.show();
	}


	/**
	 * Clearing first drops any items the host activity already added, so the entries of menu_main
	 * replace them while this fragment is shown.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		inflater.inflate(R.menu.menu_main, menu);
	}

	/**
	 * Each handled item opens its screen and returns true. Any other id falls through to the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_calendar_view:
				startActivity(new Intent(context, CalendarStyle.class));
				return true;
			case R.id.action_list_view:
				startActivity(new Intent(context, ListStyle.class));
				return true;
			case R.id.contacts_list:
				startActivity(new Intent(context, ContactsList.class));
				return true;
			case R.id.action_templates:
				startActivity(new Intent(context, TemplatesList.class));
				return true;
			case R.id.action_settings:
				startActivity(new Intent(context, Preferences.class));
				return true;
			case R.id.action_recurrent:
				startActivity(new Intent(context, RecursiveList.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
