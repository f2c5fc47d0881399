/*
 * Shows the tasks matching a SQL filter passed in by the launcher as a "where" extra, with an
 * optional "title", in an expandable list. Each task offers edit and delete, the menu offers
 * export, and deletes refresh the home-screen widget. onCreate builds the full where clause and
 * finishes at once if no filter was given. loadContent re-queries with that clause in onCreate and
 * again on every resume. Deleting goes through deleteTask, which checks for child tasks and may
 * show a second prompt. The where field and tasksList are shared by loading, export and deletion.
 */
package com.norvador.android.todo;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.norvador.android.todo.adapter.TaskExpandableListAdapter;
import com.norvador.android.todo.adapter.TaskListItemOM;
import com.norvador.android.todo.add.AddTask;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.widgets.WidgetProvider;

import java.util.ArrayList;
import java.util.List;

public class ViewTasks extends AppCompatActivity {
    Context context;
    private ExpandableListView listView;
    /**
     * Rebuilt by every loadContent call; the export menu checks its size to decide whether
     * anything can be exported.
     */
    List<TaskListItemOM> tasksList;

    /**
     * Stays null until onCreate builds it; it goes both to the provider query and to Export.
     */
    String where=null;

	/**
	 * Guards against adding a second ad view on later resumes.
	 */
	boolean isAdLoaded = false;
	/**
	 * Limits the failure listener to a single retry.
	 */
	boolean isAdLoadFailedOnce = false;

	@Override
	public void onResume() {
		super.onResume();

		try {
			final RelativeLayout layout = (RelativeLayout) findViewById(R.id.ad_layout);
			// When upgraded, the container is hidden and no ad is requested.
			if (Preferences.getIsUpgraded(context)) {
				 layout.setVisibility(View.GONE);

			}else{
				if(!isAdLoaded){
					// The empty callback means the ad request below does not wait for
					// initialization.
					MobileAds.initialize(this.getBaseContext(), new OnInitializationCompleteListener() {
						@Override
						public void onInitializationComplete(InitializationStatus initializationStatus) {
						}
					});


					layout.setVisibility(View.VISIBLE);
					LayoutInflater inflater = (LayoutInflater)context.getApplicationContext()
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE );

					final View adLayout = inflater.inflate(R.layout.ad_layout, null);
					layout.addView(adLayout);

					final AdView mAdView = (AdView) adLayout.findViewById(R.id.adView);
					// Hidden until an ad actually arrives.
					mAdView.setVisibility(View.GONE);


					mAdView.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							// Code to be executed when an ad finishes loading.
							mAdView.setVisibility(View.VISIBLE);
						}

						// On the first failure it sends one retry; any failure after that only
						// hides the view.
						public void onAdFailedToLoad(int errorCode) {
							// Code to be executed when an ad request fails.
							if(!isAdLoadFailedOnce) {
								AdRequest adRequest = new AdRequest.Builder()
										.build();
								mAdView.loadAd(adRequest);
							}

							isAdLoadFailedOnce = true;
							mAdView.setVisibility(View.GONE);
						}
					});

					AdRequest adRequest = new AdRequest.Builder()
							.build();
					mAdView.loadAd(adRequest);

					// Marks setup as done even before the request has a result.
					isAdLoaded = true;
				}
			}

		} catch (Exception e) {
		}

		// Reloads on every resume, so edits made in AddTask appear on return; on first launch this
		// repeats the load already done in onCreate.
		loadContent();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expandable_list_layout_with_toolbar);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		// The add button is hidden, so tasks cannot be created from this screen.
		fab.setVisibility(View.GONE);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.view_tasks);

        context=this;
		listView = (ExpandableListView) findViewById(R.id.expandable_list);

		final Intent intent = getIntent();

		if (intent.hasExtra("title"))
		{
			getSupportActionBar().setTitle(intent.getStringExtra("title"));

			// Also sets the activity title, which the export menu later reads back with
			// getTitle().
			ViewTasks.this.setTitle(intent.getStringExtra("title"));
		}

        // The caller's condition is ANDed after the parenthesised deleted-row filter, so the OR
        // inside the filter cannot absorb it. For example, the extra "project_id = 3" becomes the
        // filter, then AND project_id = 3.
        if(intent.hasExtra("where"))
        {
        	where="( is_mark_deleted IS NULL  OR is_mark_deleted != " + Utils.IS_DELETED + " ) " +" AND "+intent.getStringExtra("where");          	
            loadContent();
        }else
        {
        	// Finishing inside onCreate makes the system go straight to onDestroy, so onResume
        	// never queries with a null clause.
        	finish();
        }       
        
	} 
	
	/**
	 * Uses TasksListView.PROJECTION and the user's sort preference from Preferences. The
	 * projection must include parent_task_id and every other column read below.
	 */
	void loadContent()
	{
		Cursor cursor=context.getContentResolver().query(
				TaskOM.CONTENT_URI, TasksListView.PROJECTION, where, null, Preferences.getSortBy(context));
		
		
		// A fresh list each time, so items from an earlier load never linger.
		tasksList=new ArrayList<TaskListItemOM>();
        tasksList.clear();

		for(int i=0;i<cursor.getCount();i++)
		{
			cursor.moveToPosition(i); 
			TaskListItemOM om=new TaskListItemOM();
            om.setItemId(cursor.getLong(cursor.getColumnIndex("_id")));
            om.setAmountPerUnit(cursor.getDouble(cursor.getColumnIndex("amount")));
            om.setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
            om.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            om.setDueDate(cursor.getLong(cursor.getColumnIndex("task_date")));
            om.setLabelId(cursor.getLong(cursor.getColumnIndex("label_id")));
            om.setLocationLat(cursor.getString(cursor.getColumnIndex("loc_lat")));
            om.setLocationLong(cursor.getString(cursor.getColumnIndex("loc_long")));
            om.setLocationName(cursor.getString(cursor.getColumnIndex("location_name")));
            // Unlike templates, each item carries its real parent task id, and no child list is
            // set here.
            om.setParentId(cursor.getLong(cursor.getColumnIndex("parent_task_id")));
            om.setPriorityId(cursor.getLong(cursor.getColumnIndex("priority_id")));
            om.setProjectId(cursor.getLong(cursor.getColumnIndex("project_id")));
            om.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
            om.setQuantityUnits(cursor.getString(cursor.getColumnIndex("quantity_units")));
            om.setReminder(cursor.getLong(cursor.getColumnIndex("reminder_date")));
            om.setStarred(cursor.getInt(cursor.getColumnIndex("is_starred")));
            om.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            om.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            om.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            
            tasksList.add(om);
		}

        // The row count is no longer needed after the loop, so the cursor is closed before the
        // adapter is built; close errors are ignored.
        try{

            cursor.close();

        }catch(Exception ex){}
     	    	
    	TaskExpandableListAdapter adapter = new TaskExpandableListAdapter(context,tasksList);
		listView.setAdapter(adapter);
		
		listView.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
		
		ColorDrawable dividerColor = new ColorDrawable( getResources().getColor(R.color.list_divider));
		listView.setDivider(dividerColor);
		listView.setDividerHeight(1);		
		
		listView.setOnChildClickListener( new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// The row view's tag is expected to be the item the adapter bound to it.
				TaskListItemOM om=(TaskListItemOM)v.getTag();
                showOptions(om.getTitle(), id);

				return true;
			}
		});
		
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
                TaskListItemOM om=(TaskListItemOM)v.getTag();
                showOptions(om.getTitle(), id);
				
				// Consuming the tap stops the group from toggling.
				return true;
			}
		});
		
		// Groups are expanded only when the sub-task preference is on.
		if(Preferences.getIsShowSubTask(context))
		{
			 for(int i=0; i < adapter.getGroupCount(); i++)
			 {	     
			     listView.expandGroup(i);
			 }
		}
	}
	
	/**
	 * Option index 0 opens AddTask for editing, and index 1 starts the delete flow.
	 */
	void showOptions(String title, final long Id)
    {
	    	    	
		CharSequence[] options={
            getResources().getString(R.string.menu_edit),
            getResources().getString(R.string.menu_delete),};
    	
    	final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);
    	builder.setTitle(title);

    	builder.setItems(options, new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    		
    	  if( which == 0 ){
    	        
    	        Intent intent = new Intent(context, AddTask.class);

    	        // The id is sent as a String under "_id".
    	        intent.putExtra("_id", ""+Id);

    	        startActivity(intent);

    	  }else if( which == 1 ){

    	        // Goes through deleteTask rather than a direct delete, so child tasks are handled.
    	        deleteTask(Id);
    	  }

    	 }

    	});

    	builder.show();
    }
    
    /**
     * First finds the children of this task that are not marked deleted. For example, task 7 with
     * children 12 and 15 gives childIdList [12, 15] and a rowCount of 2, which leads to the
     * prompt. A task with no children is deleted at once, then the list and widget are refreshed.
     */
    void deleteTask(final long Id)
    {
        //Check if this is a parent task
        String whereChecks= "parent_task_id = "+Id + " AND ( is_mark_deleted IS NULL OR is_mark_deleted != " + Utils.IS_DELETED + " )";

        String[] projection = {
                "_id",
                "title",
                "_id",
        };

        Cursor cursor=context.getContentResolver().query(
                TaskOM.CONTENT_URI, projection, whereChecks, null, null);
        // Kept in a local variable because the cursor is closed before this count decides which
        // path to take.
        int rowCount = cursor.getCount();
        final ArrayList<Long> childIdList = new ArrayList<Long>();
        for(int i=0;i<rowCount;i++) {
            cursor.moveToPosition(i);
            childIdList.add( cursor.getLong(cursor.getColumnIndex("_id")));
        }
        try {
            cursor.close();
        }catch (Exception e) {}


        if(rowCount > 0) {
            //If it is a parent task, offer deletion of it's child or just parent
            showChildDeletePrompt(Id, childIdList);
        }else {
            //If it is normal task just delete
            Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
            context.getContentResolver().delete(uri, null, null);
            loadContent();
            updateWidget();
        }
    }

    /**
     * Acts on the child ids gathered in deleteTask before the dialog opened. Option 0 keeps the
     * children as standalone tasks, and option 1 deletes them along with the parent.
     */
    void showChildDeletePrompt(final long Id, final ArrayList<Long> childIdList)
    {

        CharSequence[] options={
                getResources().getString(R.string.delete_only_parent),
                getResources().getString(R.string.delete_child_also),};

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Default_Popup);

        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if( which == 0 ){

                    //Remove parent reference for child tasks if any
                    ContentValues values=new ContentValues();
                    // Zero is the same parent id that TemplatesList gives items with no parent.
                    values.put("parent_task_id", "0");
                    // This local variable shadows the where field, so the screen's filter is
                    // untouched. It has no deleted-row check, so it also detaches children that
                    // are only marked deleted.
                    String where="parent_task_id = "+Id;
                    context.getContentResolver().update(TaskOM.CONTENT_URI, values, where, null);

                    //Delete the tasks itself
                    Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
                    context.getContentResolver().delete(uri, null, null);

                    loadContent();
                }else if( which == 1 ){
                    //Delete all the child tasks
                    for(int i=0;i<childIdList.size();i++) {
                        Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, childIdList.get(i));
                        context.getContentResolver().delete(uri, null, null);
                    }

                    //Delete the tasks itself
                    Uri uri = ContentUris.withAppendedId(TaskOM.CONTENT_URI, Id);
                    context.getContentResolver().delete(uri, null, null);

                    loadContent();
                }

                // Runs after either choice; dismissing the dialog without choosing calls no
                // onClick, so nothing is deleted or refreshed.
                updateWidget();

            }

        });

        builder.show();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	  // Clear any configuration-specific alternative actions
	    menu.clear();

		// Cleared first so repeated calls do not duplicate entries.
		getMenuInflater().inflate(R.menu.view_tasks_menu, menu);

	    // Generate any additional actions that can be performed on the
	    // overall list, so other applications can extend
	    // our menu with their own actions.
	    Intent intent = new Intent(null, getIntent().getData());
	    // Lets other activities that handle CATEGORY_ALTERNATIVE for this activity's launch data
	    // add their own entries to the menu.
	    intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
	    menu.addIntentOptions(
	        Menu.CATEGORY_ALTERNATIVE, 0, 0,
	        new ComponentName(this, ViewTasks.class), null, intent, 0, null);
	    
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId()) {
		
     
			case android.R.id.home:
				finish();
				return true;

			 // Export needs at least one loaded task and an upgraded user. It passes the same
			 // where clause and title, so Export works on the rows shown here.
			 case R.id.menu_export:
				if(tasksList.size()>0) {
					if (Preferences.getIsUpgraded(context)) {
						Intent intent = new Intent(context, Export.class);
						intent.putExtra("where", where);
						intent.putExtra("title", getTitle());
						startActivity(intent);
					} else {
						Utils.showUpgradeDialog(context);
					}
				}else {
					// An empty list shows a long snackbar recoloured with the app's error colours
					// instead of opening Export.
					Snackbar snackbar = Snackbar.make(listView, R.string.no_tasks_found, Snackbar.LENGTH_LONG)
							.setAction("Action", null);
					View snackbarView = snackbar.getView();
					snackbarView.setBackgroundColor(getResources().getColor(R.color.snackbar_bg_error));
					// snackbar_text is the Material Snackbar's own message view, found so its
					// colour can be changed.
					TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
					textView.setTextColor(getResources().getColor(R.color.snackbar_text_error));
					snackbar.show();
				}

				return true;

        	
		}
		
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Sends an explicit APPWIDGET_UPDATE broadcast to WidgetProvider with the ids of every placed
     * widget, so they redraw after a delete.
     */
    void updateWidget()
    {
    	Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }
}
