/*
 * Lists the recurring tasks that are not marked deleted, sorted by task date and then title, and
 * lets the user add, edit or delete them. onCreate sets up the toolbar, the add button and the
 * intent's data URI. onResume then shows a banner ad once unless the user has upgraded, and calls
 * loadContent. loadContent queries the recurring-task provider and binds a flat list of items to
 * the expandable list. Tapping a row opens showOptions, whose delete choice asks for confirmation
 * in deleteRecursiveTask before removing the row and reloading.
 */
package com.norvador.android.todo;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvador.android.todo.adapter.TaskExpandableListAdapter;
import com.norvador.android.todo.adapter.TaskListItemOM;
import com.norvador.android.todo.add.AddRecursiveTask;
import com.norvador.android.todo.db.RecursiveTaskOM;

import java.util.ArrayList;
import java.util.List;

public class RecursiveList extends AppCompatActivity {

	/**
	 * Set to this activity in onCreate and used for queries, dialogs and intents.
	 */
	Context context;
	ExpandableListView listView;

	/**
	 * isAdLoaded stops onResume from adding another ad view, and isAdLoadFailedOnce allows only
	 * one retry after a failed ad load.
	 */
	boolean isAdLoaded = false, isAdLoadFailedOnce = false;

	/**
	 * Columns fetched for each recurring task. loadContent reads only some of them, looking each
	 * up by name.
	 */
	public static final String[] PROJECTION = { "_id",
		"title", "task_date",
		"reminder_date", "amount",
		"contact_id",
		"description",
		"is_starred",
		"is_mark_deleted",
		"label_id",
		"loc_lat",
		"loc_long", "location_name",
		"priority_id",
		"project_id",
		"quantity",
		"quantity_units",
		"status",
		"modified_date",
		"rend_date",
		"recursive_type",
		"rend_date",
		"next_date",
		"icon"
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the inflated layout picks up this theme.
		setTheme(R.style.recurrent_color);
		setContentView(R.layout.expandable_list_layout_with_toolbar);
		
		Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
		setSupportActionBar(toolbar);
		
		FloatingActionButton fab = ((FloatingActionButton) findViewById(R.id.fab));
		// Opens AddRecursiveTask without an _id extra. The edit path in showOptions does pass one.
		fab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), AddRecursiveTask.class));
			}
		});

		// Works only after setSupportActionBar above. The up arrow arrives as android.R.id.home in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.recursive_tasks);
		
		Intent intent = getIntent();
		// deleteRecursiveTask builds row URIs from the intent's data, so the recurring-task URI is
		// filled in when the launching intent has none.
		if (intent.getData() == null)
			intent.setData(RecursiveTaskOM.CONTENT_URI);
		
		context = RecursiveList.this;
		// The list is not filled here. onResume, which follows onCreate, calls loadContent.
		listView = (ExpandableListView) findViewById(R.id.expandable_list);
		
	}
	
	/**
	 * Rebuilds the whole list from one query on each call. A NULL is_mark_deleted counts as not
	 * deleted.
	 */
	void loadContent() {
		
		String where = " ( is_mark_deleted IS NULL "
			+ " OR is_mark_deleted != "
			+ Utils.IS_DELETED + " ) ";

		Cursor cursor = context.getContentResolver().query(RecursiveTaskOM.CONTENT_URI,
			PROJECTION, where, null, "task_date ASC , " +
					"title ASC ");
		
		List<TaskListItemOM> taskList = new ArrayList<TaskListItemOM>();
		
		for (int itemIndex = 0; itemIndex < cursor.getCount(); itemIndex++) {
			cursor.moveToPosition(itemIndex);

			TaskListItemOM taskItemOM = new TaskListItemOM();
			taskItemOM.setItemId(cursor.getLong(cursor
				.getColumnIndex("_id")));
			taskItemOM.setAmountPerUnit(cursor.getDouble(cursor
				.getColumnIndex("amount")));
			taskItemOM.setContactId(cursor.getLong(cursor
				.getColumnIndex("contact_id")));
			taskItemOM.setDescription(cursor.getString(cursor
				.getColumnIndex("description")));
			taskItemOM.setDueDate(cursor.getLong(cursor
				.getColumnIndex("task_date")));
			taskItemOM.setLabelId(cursor.getLong(cursor
				.getColumnIndex("label_id")));
			taskItemOM.setLocationLat(cursor.getString(cursor
				.getColumnIndex("loc_lat")));
			taskItemOM.setLocationLong(cursor.getString(cursor
				.getColumnIndex("loc_long")));
			taskItemOM.setLocationName(cursor.getString(cursor
				.getColumnIndex("location_name")));
			// Recurring tasks are shown flat. Each gets parent id 0 and an empty child list, so no
			// group has child rows.
			taskItemOM.setParentId(0L);
			taskItemOM.setPriorityId(cursor.getLong(cursor
				.getColumnIndex("priority_id")));
			taskItemOM.setProjectId(cursor.getLong(cursor
				.getColumnIndex("project_id")));
			taskItemOM.setQuantity(cursor.getInt(cursor
				.getColumnIndex("quantity")));
			taskItemOM.setQuantityUnits(cursor.getString(cursor
				.getColumnIndex("quantity_units")));
			taskItemOM.setReminder(cursor.getLong(cursor
				.getColumnIndex("reminder_date")));
			taskItemOM.setStarred(cursor.getInt(cursor
				.getColumnIndex("is_starred")));
			taskItemOM.setStatus(cursor.getInt(cursor
				.getColumnIndex("status")));
			taskItemOM.setTitle(cursor.getString(cursor
				.getColumnIndex("title")));
			taskItemOM.setIcon(cursor.getString(cursor
				.getColumnIndex("icon")));
			taskItemOM.setChildItems(new ArrayList<TaskListItemOM>());
			taskList.add(taskItemOM);
		}

		try {
			cursor.close();
		} catch (Exception e) {
		}
		
		TaskExpandableListAdapter adapter = new TaskExpandableListAdapter(context,
			taskList);
		listView.setAdapter(adapter);
		listView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		
		ColorDrawable divColor = new ColorDrawable(getResources().getColor(R.color.list_divider));
		listView.setDivider(divColor);
		listView.setDividerHeight(1);
		
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				TaskListItemOM taskItemOM = (TaskListItemOM) v.getTag();
				
				showOptions(taskItemOM.getTitle(), id);
				
				return true;
			}
		});

		// Returning true marks the tap as handled, so a row opens the options popup instead of
		// expanding.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
										long id) {
				TaskListItemOM taskItemOM = (TaskListItemOM) v.getTag();

				showOptions(taskItemOM.getTitle(), id);

				return true;
			}
		});
		
		// Every group is expanded when the sub-task preference is on. With empty child lists this
		// shows no extra rows.
		if (Preferences.getIsShowSubTask(context)) {
			for (int i = 0; i < adapter.getGroupCount(); i++)
				listView.expandGroup(i);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Failures while adding the ad are ignored so that loadContent still runs. Because it runs
		// on each resume, tasks saved in AddRecursiveTask appear when the user returns.
		try {
			final RelativeLayout mainLayout =
					(RelativeLayout) findViewById(R.id.ad_layout);
			
			if (Preferences.getIsUpgraded(context))
				mainLayout.setVisibility(View.GONE);
			else {
				if ( ! isAdLoaded) {

					MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
						@Override
						public void onInitializationComplete(InitializationStatus initializationStatus) {

						}
					});

					mainLayout.setVisibility(View.VISIBLE);
					LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View adLayout = inflater.inflate(R.layout.ad_layout, null);
					mainLayout.addView(adLayout);

					final AdView mAdView = (AdView) adLayout.findViewById(R.id.adView);
					mAdView.setVisibility(View.GONE);
					mAdView.setAdListener(new AdListener() {
						public void onAdLoaded() {
							mAdView.setVisibility(View.VISIBLE);
						}

						// The first failure makes one more request. After that the view stays
						// hidden and no further retries are made.
						public void onAdFailedToLoad(int errorCode) {
							if ( ! isAdLoadFailedOnce)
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
	 * Choice 0 opens AddRecursiveTask with the id as a string extra (7 becomes "7"). Choice 1 asks
	 * for confirmation before deleting.
	 */
	void showOptions(String title, final long Id) {
		final CharSequence[] options = {
				getResources().getString(R.string.menu_edit),
				getResources().getString(R.string.menu_delete)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context,
				R.style.Default_Popup);
		builder.setTitle(title);
		builder.setItems(options, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	if (item == 0) {
					Intent intent = new Intent(context, AddRecursiveTask.class);
					intent.putExtra("_id", "" + Id);
					startActivity(intent);
				} else if (item == 1) {
					deleteRecursiveTask(Id);
		    	}
		    }
		});

		builder.show();
	}

	/**
	 * Only the Yes button deletes. It removes the row at the intent's data URI with Id appended,
	 * such as the recurring-task URI ending in /7, and then reloads the list. No just closes the
	 * dialog.
	 */
	private void deleteRecursiveTask(final long Id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Default_Popup);
		builder.setTitle(R.string.confirm);
		builder.setMessage(R.string.recursive_delete_message);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);
				getContentResolver().delete(uri, null, null);

				loadContent();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog prompt = builder.create();
		prompt.show();
	}

	/**
	 * Inflates no menu of its own. The only item handled below is the toolbar's up arrow.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes this activity, returning to the screen that opened it.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
